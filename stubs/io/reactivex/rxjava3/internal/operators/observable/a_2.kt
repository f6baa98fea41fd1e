// Stand-in for an obfuscated RxJava observable operator (observable.a) that AppComponents builds;
// only the constructor it calls, keeping the operator's kind.
package io.reactivex.rxjava3.internal.operators.observable

class a_2(@JvmField val a: Int)
