// Stands in for the obfuscated name of androidx.fragment's Fragment.
package androidx.fragment.app

typealias d0_2 = Fragment
