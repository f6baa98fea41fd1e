package androidx.room

/** Stands in for Room's InvalidationTracker.ObserverWrapper (R8 name n): one registered observer. */
class n_2
