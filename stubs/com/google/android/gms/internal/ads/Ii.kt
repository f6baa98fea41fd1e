// Stand-in for ads.Ii, an obfuscated class of the Google Mobile Ads SDK that AppComponents builds;
// only the constructor it calls.
package com.google.android.gms.internal.ads

class Ii(@JvmField val a: Int, @JvmField val b: Byte)
