package stream

import repository.RepositoryAction

/** The data that [action] reads. */
class DataStream(val action: RepositoryAction)
