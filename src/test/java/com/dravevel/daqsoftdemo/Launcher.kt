/*
 * Drives MainActivity in Robolectric and prints what it finds instead of asserting. It reports the
 * carousel size and the web view's URL, then waits for either a toast or the update notice. If the
 * notice appears, it clicks confirm, waits for the installer to start or a toast, and lists the
 * downloaded files. MainActivityTest also uses idleUntil to wait while network replies arrive.
 */
package com.dravevel.daqsoftdemo

import android.Manifest
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper, as the system would, until done() holds or ten seconds pass. */
fun idleUntil(done: () -> Boolean) {
    // Network replies arrive on other threads and only post work to the main looper, which
    // Robolectric does not run by itself, so this loop idles it every 10 ms. On timeout it returns
    // quietly and the caller checks the state.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The host's part of the start (README): launches MainActivity in Robolectric the way the system does,
 * as a user who allowed the permissions, and prints what the screen holds. Not in the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        // The !! throws if the pager has no adapter set.
        println("carousel pages: ${activity.vp.adapter!!.itemCount}")
        println("web view: ${shadowOf(activity.webView).lastLoadedUrl}")
        // Either outcome of the update check ends the wait: a toast when no update is shown or the
        // check fails, or the notice dialog.
        idleUntil { ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() != null }
        val notice = ShadowDialog.getLatestDialog()
        if (notice == null) {
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
            return
        }
        println("update notice showing: ${notice.isShowing}")
        notice.findViewById<View>(R.id.tv_dn_sure).performClick()
        // The download ends in either the installer activity starting or the failure toast.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        val installer = shadowOf(activity).nextStartedActivity
        // listFiles()!! throws if the external files folder is absent. Each entry is printed with
        // its size so an empty download is visible.
        println("downloaded: ${activity.getExternalFilesDir(null)!!.listFiles()!!.map { "${it.name} ${it.length()} bytes" }}")
        println("installer: $installer ${installer?.data}, toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
