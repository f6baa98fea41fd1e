package app.logging

/** A logger the utilities may be given (AndroidUtils.sLogger). */
open class AppLogger
