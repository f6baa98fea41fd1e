package com.code.app.view.download

import android.content.Context
import android.webkit.WebChromeClient

/** The sign-in page's WebChromeClient (the platform's default handling). */
class CustomWebChromeClient(val context: Context) : WebChromeClient()
