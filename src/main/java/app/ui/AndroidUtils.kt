/*
 * Stateless helpers, mostly for downloads: naming, deleting and updating per-download cache files
 * in a temp directory, building Range requests from a Download, starting threads, classifying and
 * reporting errors, and relaxing StrictMode around disk work. It also registers the app's
 * notification channels and pulls a URL out of clipboard text, where getClipboardUrl narrows the
 * candidates and then passes them to extractUrl. deleteCacheFiles matches on the names that
 * metaFilePath and dataFilePath produce, so all three must change together. The abstract instance
 * members are left to subclasses, and no companion helper calls them.
 */
package app.ui

import app.ads.AdLog
import app.concurrent.BlockThread
import app.download.Download
import app.errors.ErrorLog
import app.logging.AppLogger
import prefs.PreferenceNames
import app.request.DownloadRequest
import app.storage.StorageUtils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.widget.EditText

import androidx.concurrent.futures.i_2

import com.code.app.R
import com.code.app.mediaplayer.AudioPlayerService
import com.google.android.gms.internal.ads.Rb
import com.google.android.gms.internal.play_billing.D_2
import com.google.android.gms.internal.play_billing.I_2
import com.google.android.gms.internal.play_billing.J_2
import com.google.android.gms.internal.play_billing.S_2

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Callable
import java.util.regex.Pattern

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

abstract class AndroidUtils {
    companion object {
        @JvmField
        var sLogger: AppLogger? = null

        /**
         * Builds the metadata file path. For example, id 7 with directory /tmp gives
         * /tmp/7.meta.data. writeDataLength only writes into this file if it already exists.
         */
        fun metaFilePath(id: Int, fileTempDir: String) = "$fileTempDir/$id.meta.data"

        /**
         * Each part gets its own file. For example, id 7 and part 2 give /tmp/7.2.data, so every
         * cache file of a download starts with "7.".
         */
        fun dataFilePath(id: Int, part: Int, fileTempDir: String) = "$fileTempDir/$id.$part.data"

        fun deleteCacheFiles(id: Int, fileTempDir: String) {
            try {
                File(fileTempDir).apply {
                    if (exists()) {
                        listFiles()?.filter {
                            // nameWithoutExtension drops only the last ".data", which leaves
                            // "7.meta" or "7.2". The trailing dot in the prefix stops id 7 from
                            // also matching the files of id 70.
                            it.nameWithoutExtension.startsWith("$id.")
                        }?.forEach {
                            if (it.exists())
                                it.delete()
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

        fun startThread(name: String? = null, priority: Int = -1, block: () -> Unit) {
            BlockThread(block, 0).apply {
                // The default of -1 leaves the thread's inherited priority in place, because a
                // priority is set only when it is positive. The name is likewise set only when one
                // is given.
                if (priority > 0)
                    this.priority = priority
                if (name != null)
                    this.name = name
                start()
            }
        }

        /**
         * Lets code that catches Throwable rethrow VM errors such as OutOfMemoryError, thread
         * death and linkage errors. For any other throwable it returns normally without doing
         * anything.
         */
        fun rethrowIfFatal(e: Throwable) {
            // These errors must never be swallowed.
            if (e is VirtualMachineError)
                throw e
            if (e is ThreadDeath)
                throw e
            if (e is LinkageError)
                throw e
        }

        /**
         * Checks the lower bound first. For example, clamp(5, 0, 10) is 5, clamp(-3, 0, 10) is 0
         * and clamp(12, 0, 10) is 10.
         */
        fun clamp(value: Int, minValue: Int, maxValue: Int) =
            if (value < minValue) {
                minValue
            } else {
                if (value > maxValue) maxValue else value
            }

        /**
         * Both comparisons are false for NaN, so a NaN value is returned unchanged instead of
         * being clamped.
         */
        fun clamp(value: Float, minValue: Float, maxValue: Float) =
            if (value < minValue) {
                minValue
            } else {
                if (value > maxValue) maxValue else value
            }

        /**
         * Runs callable with the thread's current StrictMode policy widened to allow disk reads
         * and writes, then restores the old policy in finally, even if the call throws. Any
         * Throwable, whether from the call or from changing the policy, is logged and reported and
         * makes the method return null. That null cannot be told apart from a call that itself
         * returned null.
         */
        fun runWithLaxStrictMode(context: Context, callable: Callable<*>): Any? {
            try {
                val oldPolicy = StrictMode.getThreadPolicy()
                try {
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskReads()
                            .permitDiskWrites().build()
                    )
                    return callable.call()
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy)
                }
            } catch (e: Throwable) {
                AdLog.error("Unexpected exception.", e)
                Rb.a(context).b("StrictModeUtil.runWithLaxStrictMode", e)
            }
            return null
        }

        /**
         * True when e or its direct cause is an instance of clazz. Only one level of cause is
         * checked, so a match two causes deep gives false. The isInstance checks already cover the
         * exact-class comparisons.
         */
        fun isCausedBy(e: Throwable, clazz: Class<*>) =
            e.javaClass == clazz || e.cause?.javaClass == clazz || clazz.isInstance(e) ||
                    e.cause?.let { clazz.isInstance(it) } ?: false

        /**
         * Uses the cause's message only when the cause's class is exactly clazz, so subclasses
         * don't count here, unlike in isCausedBy. Otherwise it returns e's own message, which may
         * be null.
         */
        fun getCauseMessage(e: Throwable, clazz: Class<*>) =
            if (e.cause?.javaClass == clazz) e.cause?.message else e.message

        /**
         * False only for input type 0, which is InputType.TYPE_NULL.
         */
        fun hasInputType(text: EditText) = text.inputType != 0

        /**
         * Links the completer and the future to each other before resolver sees the completer.
         * Field a keeps resolver's class unless attachCompleter returns a non-null value, which
         * then replaces it. If attachCompleter throws, the exception goes to future.e.k, so the
         * caller always gets the same future back.
         */
        fun toListenableFuture(resolver: androidx.concurrent.futures.j): androidx.concurrent.futures.l_2 {
            val completer = i_2()
            completer.c = androidx.concurrent.futures.o_2()
            val future = androidx.concurrent.futures.l_2(completer)
            completer.b = future
            completer.a = resolver::class.java
            return try {
                val attachCompleter = resolver.attachCompleter(completer) ?: return future
                completer.a = attachCompleter
                future
            } catch (e: Exception) {
                future.e.k(e)
                future
            }
        }

        /**
         * Converts only a ColorDrawable, or a ColorStateListDrawable on API 29 and above. A null
         * drawable or any other kind gives null.
         */
        fun toColorStateList(drawable: Drawable?): ColorStateList? {
            return when {
                drawable is ColorDrawable -> ColorStateList.valueOf(drawable.color)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && drawable is ColorStateListDrawable -> drawable.colorStateList
                else -> {
                    null
                }
            }
        }

        /**
         * createRangedRequest maps -1 to 0, so even this full request sends Range: bytes=0-.
         */
        fun createRequest(download: Download): DownloadRequest = createRangedRequest(download, -1L)

        fun createRangedRequest(
            download: Download,
            rangeStart: Long,
            requestMethod: String = "GET",
            segment: Int = 1
        ): DownloadRequest {
            val start = if (rangeStart == -1L) 0L else rangeStart
            // The download's headers are copied into a new map before Range is set, so
            // download.headers itself is not changed. An existing Range header in the copy is
            // overwritten, and rangeStart 1024 gives the open-ended bytes=1024-.
            val headers = download.headers.toMutableMap()
            headers["Range"] = "bytes=$start-"
            // The arguments are positional, so their order must match the DownloadRequest
            // constructor.
            return DownloadRequest(
                download.id,
                download.url,
                headers,
                download.file,
                StorageUtils.getFileUri(download.file),
                download.tag,
                download.identifier,
                requestMethod,
                download.extras,
                "",
                segment
            )
        }

        /**
         * Replaces the whole meta file with length written as an 8-byte big-endian long.
         * setLength(0) runs before the write, so no older, longer content is left behind. The
         * method does nothing if the meta file is missing and swallows every IO error, so callers
         * get no sign of failure.
         */
        fun writeDataLength(id: Int, length: Int, fileTempDir: String) {
            try {
                val metaFilePath = metaFilePath(id, fileTempDir)
                val longLength = length.toLong()
                val file = StorageUtils.getFile(metaFilePath)
                if (!file.exists())
                    return
                RandomAccessFile(file, "rw").apply {
                    try {
                        seek(0)
                        setLength(0)
                        writeLong(longLength)
                    } catch (_: Exception) {
                    } finally {
                        try {
                            close()
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Registers six channels on API 26 and above and does nothing below that. Android keeps
         * the sound and vibration of a channel that already exists when it is created again with
         * the same id, so a changed sound preference only reaches channels that are created fresh.
         */
        fun createNotificationChannels(context: Context) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val build = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                // The system default notification sound. The finished and failed channels fall
                // back to it when no sound preference is stored.
                var defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val sharedPreferences =
                    context.getSharedPreferences(PreferenceNames.getPreferencesName(context), Context.MODE_PRIVATE)
                run {
                    notificationManager.createNotificationChannel(NotificationChannel("download_progress", "Downloads in progress", NotificationManager.IMPORTANCE_LOW))
                }
                run {
                    val notificationChannel = NotificationChannel("download_complete", "Finished downloads", NotificationManager.IMPORTANCE_DEFAULT)
                    notificationChannel.enableLights(true)
                    notificationChannel.enableVibration(true)
                    notificationChannel.setShowBadge(true)
                    var stringSetting: Uri? = null
                    // A sound the user stored under key_notification_sound overrides the default.
                    // The failed channel below reads the same key.
                    val string = sharedPreferences.getString(
                        context.getString(R.string.key_notification_sound),
                        null
                    )
                    if (string != null) {
                        stringSetting = Uri.parse(string)
                    }
                    notificationChannel.setSound(stringSetting ?: defaultUri, build)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                run {
                    val notificationChannel = NotificationChannel("download_failed", "Failed downloads", NotificationManager.IMPORTANCE_DEFAULT)
                    notificationChannel.enableLights(true)
                    notificationChannel.enableVibration(true)
                    notificationChannel.setShowBadge(true)
                    var uri: Uri = defaultUri
                    val string2 = sharedPreferences.getString(
                        context.getString(R.string.key_notification_sound),
                        null
                    )
                    if (string2 != null) {
                        val parse2 = Uri.parse(string2)
                        if (parse2 != null) {
                            uri = parse2
                        }
                    }
                    notificationChannel.setSound(uri, build)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                run {
                    // Shares its channel id constant with AudioPlayerService. The channel is
                    // silent, shows no badge and is fully visible on the lock screen.
                    val notificationChannel = NotificationChannel(AudioPlayerService.CHANNEL_ID, context.getString(R.string.channel_playback), NotificationManager.IMPORTANCE_LOW)
                    notificationChannel.setShowBadge(false)
                    notificationChannel.setSound(null, null)
                    notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                run {
                    // High importance lets these notifications appear as heads-up alerts, unlike
                    // the low-importance progress and playback channels.
                    val notificationChannel = NotificationChannel("copied_links", "Copied links", NotificationManager.IMPORTANCE_HIGH)
                    notificationChannel.enableLights(true)
                    notificationChannel.enableVibration(true)
                    notificationChannel.setShowBadge(true)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                run {
                    val notificationChannel = NotificationChannel("general", "Other", NotificationManager.IMPORTANCE_MIN)
                    notificationChannel.setShowBadge(false)
                    notificationChannel.setSound(null, null)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
        }

        fun extractUrl(url: String): String {
            // the last "http..." piece that parses as a URL wins
            return url.split(Regex("http(?=s?://)")).filter { it.isNotEmpty() }
                .map { "http$it" }
                .reversed()
                .firstOrNull { s ->
                    s.toHttpUrlOrNull() != null
                } ?: url
        }

        fun getClipboardUrl(context: Context): String? {
            var url: String? = null
            try {
                val text =
                    (context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.takeIf {
                        it.itemCount > 0
                    }?.getItemAt(0)?.text?.toString()?.trim() ?: return null
                url = if (text.toHttpUrlOrNull() == null) {
                    val arrayList = mutableListOf<String>()
                    val compile =
                        Pattern.compile(
                            "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?+-=\\\\.&]*)",
                            Pattern.CASE_INSENSITIVE
                        ).matcher(text)
                    while (compile.find())
                        text.substring(compile.start(0), compile.end(0)).also {
                            arrayList.add(it)
                        }
                    if (arrayList.isNotEmpty()) {
                        if (arrayList.first().trim().toHttpUrlOrNull() != null) arrayList.first().trim() else null
                    } else null
                } else text
                if (url == null)
                    return null
                url = extractUrl(url)
            } catch (e: Throwable) {
                // If extractUrl throws, the url found before extraction is still returned,
                // trimmed.
                ErrorLog.report()
            }
            return url?.trim()
        }
    }

    /**
     * Implemented by subclasses. The companion helpers above call none of these members.
     */
    abstract fun getEntries(owner: S_2): D_2?

    abstract fun getNodes(owner: S_2): I_2?

    abstract fun setNext(node: I_2, next: I_2?)

    abstract fun setThread(node: I_2, thread: Thread?)

    abstract fun compareAndSetEntries(owner: S_2, expected: D_2?, update: D_2?): Boolean

    abstract fun compareAndSetValue(owner: J_2, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetNodes(owner: J_2, expected: I_2?, update: I_2?): Boolean
}
