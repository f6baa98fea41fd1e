package ui.media

/** The viewer's media kinds are the slider's. */
typealias MediaType = app.media.model.MediaType
