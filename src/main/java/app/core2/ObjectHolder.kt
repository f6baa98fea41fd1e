package app.core2

/** Holds one shared object for whoever is handed the holder (the player's preferences). */
class ObjectHolder(val value: Any?)
