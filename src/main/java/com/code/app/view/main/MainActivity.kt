/*
 * Sets up the main screen in a required order: saved night mode before super.onCreate, config
 * before the layout, fragments only on a fresh start, then channels, the clipboard service and the
 * Back handler. On recreation the fragment manager restores the three fragments itself, so adding
 * them again would duplicate them. Back is handled by one callback that checks the drawer, then
 * the back stack, then the confirmation view.
 */
package com.code.app.view.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.config.AppConfigHolder
import app.ui.AndroidUtils
import com.code.app.R
import com.code.app.view.download.AutoDownloadService
import com.code.app.view.download.DownloadInputFragment
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.more.MoreTabFragment

/**
 * The launcher: the download screen and the downloads list as content, the More tab in the drawer;
 * it creates the notification channels. Back closes the drawer, then leaves an open page, then shows
 * the exit confirmation; Back while it shows exits.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var drawer: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // The night mode saved by the More tab applies from the start.
        NightMode.applySaved(this)
        super.onCreate(savedInstanceState)
        // The screens read the config when they are built, so it is loaded first.
        AppConfigHolder(this).load(null)
        setContentView(R.layout.activity_main)
        drawer = findViewById(R.id.drawer_layout)
        // A null bundle marks a fresh start; otherwise the saved fragments are already restored.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, DownloadInputFragment())
                .replace(R.id.list_frame, DownloadListFragment())
                .replace(R.id.drawer_frame, MoreTabFragment())
                .commit()
        }
        AndroidUtils.createNotificationChannels(this)
        // Called on every create; starting a service that is already running does not create a
        // second one.
        startService(Intent(this, AutoDownloadService::class.java))
        // Registered with this activity as owner, so it goes away when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The first Back that reaches here shows this view, and nothing here hides it
                // again, so once it is visible the next Back finishes.
                val confirmation = findViewById<View>(R.id.exit_confirmation)
                when {
                    drawer.isDrawerOpen(GravityCompat.START) -> closeDrawer()
                    // Each Back pops one entry.
                    supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
                    confirmation.visibility == View.VISIBLE -> finish()
                    else -> confirmation.visibility = View.VISIBLE
                }
            }
        })
    }

    fun closeDrawer() {
        drawer.closeDrawer(GravityCompat.START)
    }
}
