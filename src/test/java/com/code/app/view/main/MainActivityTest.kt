/*
 * Launches MainActivity with Robolectric's native graphics so that the screen really draws. One
 * test checks which fragments fill the content and drawer frames, lays the window out at
 * 1080×1920, prints its view tree and saves it as target/main-activity.png. The other walks the
 * exit confirmation that back presses show. describe builds the printed tree.
 */
package com.code.app.view.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.code.app.R
import com.code.app.view.download.DownloadInputFragment
import com.code.app.view.more.MoreTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: MainActivity as the launcher opens it. It prints what the screen holds and saves a PNG of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Test
    fun launchesWithDownloadScreenAndMoreTab() {
        // setup() runs create, start and resume, so both frames hold their fragments when they are
        // checked.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.content_frame) is DownloadInputFragment)
        assertTrue(fragments.findFragmentById(R.id.drawer_frame) is MoreTabFragment)

        val root = activity.window.decorView
        // Measured and laid out at exactly 1080×1920, so the printed tree and the bitmap share one
        // fixed size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println(describe(root, ""))
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates target if it is missing; the PNG is overwritten on each run.
        File("target").mkdirs()
        File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // false opens the drawer without animation, so it is already open when the next line
        // prints it.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        println("Drawer:\n" + describe(activity.findViewById(R.id.drawer_frame), ""))
    }

    @Test
    fun backShowsExitConfirmationAndNoHidesIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val confirmation = activity.findViewById<View>(R.id.exit_confirmation)
        assertEquals(View.GONE, confirmation.visibility)
        // The first press only shows the confirmation and No hides it. After that, two presses are
        // needed: one shows it again and the next finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, confirmation.visibility)
        confirmation.findViewById<View>(R.id.no).performClick()
        assertEquals(View.GONE, confirmation.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Returns one line per visible view, indented two spaces per level, with its class, id name
     * and non-empty text. A view that is not VISIBLE drops its whole subtree. For example, a
     * visible TextView with id title and text Hi gives: TextView #title "Hi".
     */
    private fun describe(view: View, indent: String): String {
        if (view.visibility != View.VISIBLE) return ""
        // getResourceEntryName throws for an id with no resource entry, such as one made at run
        // time, so such views print no id.
        val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val line = "$indent${view.javaClass.simpleName}$id$text\n"
        return line + if (view is ViewGroup) (0 until view.childCount).joinToString("") { describe(view.getChildAt(it), "$indent  ") } else ""
    }
}
