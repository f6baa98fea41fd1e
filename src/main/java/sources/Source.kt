package sources

/** Where a helper's data comes from. */
interface Source
