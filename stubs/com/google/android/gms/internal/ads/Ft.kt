// Stand-in for ads.Ft, an obfuscated class of the Google Mobile Ads SDK that AppComponents builds;
// only the constructor it calls.
package com.google.android.gms.internal.ads

class Ft(@JvmField val a: Int)
