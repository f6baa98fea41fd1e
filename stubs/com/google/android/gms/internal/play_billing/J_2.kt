// Stands in for an obfuscated type of the billing library's futures (AndroidUtils' abstract members).
package com.google.android.gms.internal.play_billing

open class J_2
