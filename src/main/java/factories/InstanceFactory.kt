package factories

/** Makes a new instance. */
interface InstanceFactory {
    fun create(): Any
}
