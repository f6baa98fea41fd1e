package core

/** The consent settings a helper is built with. */
class Config
