// Stand-in for an obfuscated RxJava observable operator (observable.h) that AppComponents builds and
// AppConfigHolder's fetcher takes as its source; only the constructor, keeping the operator's kind.
package io.reactivex.rxjava3.internal.operators.observable

class h_2(@JvmField val a: Int)
