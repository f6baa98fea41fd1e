/*
 * Logs each received broadcast's action as a screen state, then re-sends the same intent through
 * LocalBroadcastManager to receivers in this process.
 */
package app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import logging.AppLogging

class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Null intents and intents without an action are dropped before logging.
        val action = intent?.action ?: return
        AppLogging.info("AudioPlayerService screen state $action")
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.sendBroadcast(intent)
    }
}
