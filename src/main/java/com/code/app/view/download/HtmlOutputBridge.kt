package com.code.app.view.download

/** The object the sign-in page's scripts reach as `HTMLOUT`. */
class HtmlOutputBridge
