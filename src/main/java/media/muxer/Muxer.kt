/*
 * Combines separate video and audio files, given by path, into one file.
 */
package media.muxer

/** Joins a video file and an audio file into one output file. */
interface Muxer {
    fun mux(videoFile: String, audioFile: String, outputFile: String)
}
