/*
 * Turns download control broadcasts into commands sent through a download client. A new client is
 * built for each broadcast, and release() is called once the action has been dispatched. Unknown
 * actions send no command but still reach release().
 */
package com.code.app.downloader.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.code.app.downloader.DownloadClient
import commands.PauseAllCommand
import commands.ResumeAllCommand
import commands.RetryCommand

internal class DownloadNotificationControlReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is dropped before any client is created.
        val action = intent.action ?: return
        val appContext = context.applicationContext
        val downloadClient = DownloadClient(appContext)
        com.google.android.gms.internal.play_billing.h_2.y(appContext)

        when (action) {
            "download_action_resume_all" -> {
                downloadClient.handleCommand(ResumeAllCommand())
            }

            "download_action_pause_all" -> {
                downloadClient.handleCommand(PauseAllCommand())
            }

            "download_action_stop_all" -> {
                // Stop-all sends the same pause-all command as the pause action.
                downloadClient.handleCommand(PauseAllCommand())
            }

            "download_action_retry" -> {
                // A missing download_id extra falls back to id 0.
                val downloadId = intent.getIntExtra("download_id", 0)
                downloadClient.handleCommand(RetryCommand(downloadId))
            }
        }
        downloadClient.release()
    }
}
