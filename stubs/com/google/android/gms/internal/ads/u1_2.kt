// Stand-in for ads.u1, an obfuscated class of the Google Mobile Ads SDK that AppComponents builds;
// only the constructor it calls.
package com.google.android.gms.internal.ads

class u1_2(@JvmField val a: Int)
