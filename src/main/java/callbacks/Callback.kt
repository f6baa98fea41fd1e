package callbacks

/** Marks a helper that is handed to a library as its callback. */
interface Callback
