package com.priretor.blk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app the way Android does: App from the manifest, then the manifest's launcher
 * activity, against the backend stand-in that is already running (see README). Prints the texts
 * the first screen shows and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val app = TestSupport.app
        // Providers are started before the first activity, in the same order Android uses at app
        // start.
        TestSupport.startProviders()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher is resolved from the manifest, so a new launcher activity needs no change
        // here.
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        var activity: Activity = TestSupport.launch(launcher.setClassName(app, component.name))
        // A stored user goes straight on to the main screen.
        shadowOf(activity).nextStartedActivity?.let { activity = TestSupport.launch(it) }
        TestSupport.waitUntil { true }
        // A fixed second lets backend replies arrive before the screen is read.
        Thread.sleep(1000)
        TestSupport.waitUntil { true }

        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        // The decor view must already be laid out; a width or height of 0 makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; if target does not exist, opening the
        // stream throws.
        val file = File("target/screenshot.png")
        // PNG is lossless, so the quality value of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Hidden views and everything inside them are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
