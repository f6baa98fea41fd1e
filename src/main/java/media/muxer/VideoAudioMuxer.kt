/*
 * Copies the first video track of one file and the first audio track of another into a new MPEG-4
 * file, and loops the audio so it runs as long as the video. Each extractor is scanned for a track
 * whose MIME type starts with "video/" or "audio/". The two formats become the muxer's two tracks,
 * and the muxer is started before any sample is written. Samples pass through one shared
 * ByteBuffer: all video samples first, then audio samples with a growing time offset.
 */
package media.muxer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.IOException
import java.nio.ByteBuffer
import logging.MediaLog

class VideoAudioMuxer : Muxer {
    @Throws(IOException::class)
    override fun mux(videoFile: String, audioFile: String, outputFile: String) {
        val videoExtractor = MediaExtractor()
        videoExtractor.setDataSource(videoFile)
        var videoFormat: MediaFormat? = null
        val vCount = videoExtractor.trackCount
        var videoTrackIndex = -1
        var videoMaxSize = 0
        // Stays 0 when the video format has no duration. With duration 0 the audio loop writes
        // only samples stamped 0 and stops at the first later one or at its first end of stream.
        var duration = 0L
        for (i in 0 until vCount) {
            val format = videoExtractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) {
                videoTrackIndex = i
                videoFormat = format
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    videoMaxSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                } else {
                    videoMaxSize = 0
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = format.getLong(MediaFormat.KEY_DURATION)
                } else {
                    duration = 0L
                }
                break
            }
        }

        if (videoTrackIndex < 0){
            throw IllegalArgumentException("Error input file: No video track")
        }

        val audioExtractor = MediaExtractor()
        audioExtractor.setDataSource(audioFile)
        var audioTrackIndex = -1
        var audioFormat: MediaFormat? = null
        for (i in 0 until audioExtractor.trackCount) {
            val format = audioExtractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime!=null && mime.startsWith("audio/")) {
                audioTrackIndex = i
                audioFormat = format
                break
            }
        }
        if (audioTrackIndex < 0){
            throw IllegalArgumentException("Error input file: No audio track")
        }

        if (videoFormat == null || audioFormat == null){
            throw IllegalArgumentException("Error input file: Video format or audio format could not be detected")
        }

        // This one buffer holds every video and audio sample. Its size comes from the video's
        // KEY_MAX_INPUT_SIZE, or is 256 * 1024 = 262144 bytes when that key is missing or not
        // positive.
        val maxChunkSize = if (videoMaxSize <= 0) 256 * 1024 else videoMaxSize
        val muxer = MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val bufferInfo = MediaCodec.BufferInfo()

        // Tracks must be added before start(). vT and aT are the muxer's own track indices, which
        // writeSampleData takes.
        val vT = muxer.addTrack(videoFormat)
        val aT = muxer.addTrack(audioFormat)

        muxer.start()

        val buffer = ByteBuffer.allocate(maxChunkSize)

        // Reading needs the track selected. A negative size from readSampleData marks end of
        // stream and ends the loop.
        videoExtractor.unselectTrack(videoTrackIndex)
        videoExtractor.selectTrack(videoTrackIndex)
        var sampleSize =0
        while (true){
            sampleSize = videoExtractor.readSampleData(buffer, 0)
            if (sampleSize < 0) {
                videoExtractor.unselectTrack(videoTrackIndex)
                break
            }
            val presentationTimeUs = videoExtractor.sampleTime

            bufferInfo.size = sampleSize
            bufferInfo.presentationTimeUs = presentationTimeUs
            bufferInfo.offset = 0
            // The extractor's sample flags are passed to the muxer as the buffer flags for each
            // sample.
            bufferInfo.flags = videoExtractor.sampleFlags

            muxer.writeSampleData(vT, buffer, bufferInfo)
            videoExtractor.advance()
        }

        val bufferInfo1 = MediaCodec.BufferInfo()

        // The audio track is repeated until it covers the video's duration.
        audioExtractor.selectTrack(audioTrackIndex)
        var presentationTimeUs: Long = 0
        var presentationTimeOffsetUs: Long = 0
        while (true) {
            sampleSize = audioExtractor.readSampleData(buffer, 0)

            if (sampleSize < 0) {
                audioExtractor.unselectTrack(audioTrackIndex)
                // At end of stream the offset becomes the last written time, which already
                // includes earlier offsets, and the track is rewound. For example, a clip whose
                // last sample is at 2,980,000 µs starts its second pass at offset 2,980,000, so
                // its first sample is written at 2,980,000.
                if (presentationTimeUs < duration) {
                    presentationTimeOffsetUs = presentationTimeUs
                    audioExtractor.selectTrack(audioTrackIndex)
                    audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    continue
                }

                break
            }
            presentationTimeUs = audioExtractor.sampleTime
            bufferInfo1.size = sampleSize
            bufferInfo1.presentationTimeUs = presentationTimeUs + presentationTimeOffsetUs
            // presentationTimeUs now holds the output time, which both the duration check below
            // and the next loop's offset use.
            presentationTimeUs += presentationTimeOffsetUs

            // A sample stamped later than the video's duration is dropped and ends the audio.
            // Samples stamped exactly at duration are still written.
            if (presentationTimeUs > duration) {
                audioExtractor.unselectTrack(audioTrackIndex)
                break
            }

            bufferInfo1.offset = 0
            bufferInfo1.flags = audioExtractor.sampleFlags
            muxer.writeSampleData(aT, buffer, bufferInfo1)
            audioExtractor.advance()
        }

        // A stop failure is logged and thrown once the muxer and the extractors are released, so
        // the caller takes no broken output file for a finished one.
        val stopError = try {
            muxer.stop()
            null
        } catch (e: Exception) {
            MediaLog.closeFailed()
            e
        } finally {
            muxer.release()
        }

        try {
            videoExtractor.release()
        } catch (e: Exception) {
            MediaLog.closeFailed()
        }

        try {
            audioExtractor.release()
        } catch (e: Exception) {
            MediaLog.closeFailed()
        }
        // The stop error is wrapped in IOException to match the @Throws declaration. Release
        // failures are only logged.
        if (stopError != null) throw IOException(stopError)
    }
}
