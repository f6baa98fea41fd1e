package repository

/** A store whose data can be read as a stream. */
interface Repository

/** Reading [repository]; [kind] tells how. */
class RepositoryAction(val repository: Repository, val kind: Int)
