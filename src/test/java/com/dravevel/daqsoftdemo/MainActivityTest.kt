package com.dravevel.daqsoftdemo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dravevel.daqsoftdemo.adapter.ViewPagerAdapter
import com.dravevel.daqsoftdemo.dialog.ShowDialog
import com.dravevel.daqsoftdemo.dialog.UpdateDialog
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val perms = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    // The update server's fixed address is reached through the JVM's proxy setting.
    @Before
    fun proxy() {
        server.start()
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", "${server.port}")
    }

    @After
    fun stop() {
        System.clearProperty("http.proxyHost")
        server.shutdown()
    }

    private fun start(granted: Boolean): MainActivity {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun answer(version: String) =
        MockResponse().setBody("""{"VersionCode":"$version","DownPath":"http://app.demo-vendor.example/new.apk"}""")

    @Test
    fun carouselBindsTheSevenPictures() {
        val vp = start(false).vp
        val adapter = vp.adapter as ViewPagerAdapter
        assertEquals(7, adapter.itemCount)
        val holder = adapter.createViewHolder(vp.getChildAt(0) as ViewGroup, 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals(R.mipmap.bg1, shadowOf(holder.itemView.findViewById<ImageView>(R.id.iv_bg).drawable).createdFromResId)
    }

    @Test
    fun webViewLoadsThePageWithJavaScript() {
        val webView = start(false).webView
        assertEquals("https://project.demo-vendor.example/sc-iptv/#/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun wlanSettingOpensSystemSettings() {
        val activity = start(false)
        activity.tvWlanSettings.performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun withoutPermissionsItAsksAndDenyingShowsTheRationale() {
        val activity = start(false)
        assertArrayEquals(perms, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(0, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("应用需要权限请允许", ShadowToast.getTextOfLatestToast())
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun grantingThePermissionsChecksForUpdates() {
        server.enqueue(answer("1.1.6"))
        val activity = start(false)
        shadowOf(activity.application).grantPermissions(*perms)
        activity.onRequestPermissionsResult(0, perms, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS))
    }

    @Test
    fun sameVersionGivesTheToast() {
        server.enqueue(answer("1.1.6"))
        start(true)
        val url = HttpUrl.get(server.takeRequest(10, TimeUnit.SECONDS)!!.requestLine.split(" ")[1])
        assertEquals("http://app.demo-vendor.example/appserives/Services.aspx", url.newBuilder().query(null).build().toString())
        assertEquals(listOf("91375", "AppVersion", "dravevel", "1", "1.1.6"),
            listOf("AppId", "Method", "token", "AppType", "VersionCode").map { url.queryParameter(it) })
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已是最新版本！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerVersionShowsTheNoticeAndConfirmInstallsTheDownload() {
        server.enqueue(answer("1.1.7"))
        server.enqueue(MockResponse().setBody("apk bytes"))
        val activity = start(true)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        notice.findViewById<View>(R.id.tv_dn_sure).performClick()
        assertFalse(notice.isShowing)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("apk bytes", File(activity.getExternalFilesDir(null), "new.apk").readText())
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.dravevel.daqsoftdemo.fileprovider/apk/new.apk", installer.data.toString())
    }

    @Test
    fun noticeCancelClosesWithoutCallingBack() {
        val activity = start(false)
        var called = false
        ShowDialog.showUpdateNotice(activity, "", { called = true })
        val notice = ShadowDialog.getLatestDialog()
        assertEquals((activity.windowManager.defaultDisplay.width * 0.8).toInt(), notice.window!!.attributes.width)
        assertFalse(shadowOf(notice).isCancelableOnTouchOutside)
        notice.findViewById<View>(R.id.tv_dn_cancle).performClick()
        assertFalse(notice.isShowing)
        assertFalse(called)
    }

    @Test
    fun failedDownloadShowsTheToastAndNoInstaller() {
        server.enqueue(MockResponse().setResponseCode(404))
        val activity = start(false)
        shadowOf(activity).clearNextStartedActivities()
        UpdateDialog("http://app.demo-vendor.example/new.apk", activity)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
