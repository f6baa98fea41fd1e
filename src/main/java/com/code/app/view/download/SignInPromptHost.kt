/*
 * One method; DownloadInputFragment answers it with requireContext.
 */
package com.code.app.view.download

import android.content.Context

/** A screen that offers the sign-in prompt: it hands the prompt its Context. */
interface SignInPromptHost {
    fun hostContext(): Context
}
