package La

/** Stands in for Kotlin's one-argument function type as R8 named it. */
typealias l_2<P1, R> = Function1<P1, R>
