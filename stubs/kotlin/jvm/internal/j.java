package kotlin.jvm.internal;

/**
 * Stands in for Kotlin's function reference base: what the reference names and the
 * `receiver` it is bound to. (The stdlib's FunctionReference can't be the base of a Kotlin class
 * that is also a typed Function1.)
 */
public abstract class j {
    public final int arity;
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;

    public j(int arity, Object receiver, Class<?> owner, String name, String signature, int flags) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }
}
