// Stands in for the obfuscated name of androidx.fragment's FragmentActivity.
package androidx.fragment.app

typealias J_2 = FragmentActivity
