package source

/** Where the player's items come from; the notification asks it nothing yet. */
class SourceManager
