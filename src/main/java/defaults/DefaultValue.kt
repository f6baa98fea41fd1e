package defaults

/** The value a factory gives when nothing else is set. */
class DefaultValue
