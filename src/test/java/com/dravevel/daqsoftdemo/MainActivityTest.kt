/*
 * Robolectric tests for MainActivity's screen and its update flow. All HTTPS traffic goes to a
 * MockWebServer set as the JVM's proxy, so the app keeps its fixed update URL. Each connection
 * first gets a CONNECT tunnel and then one queued response over TLS. Tests queue their responses
 * before starting the activity, because the update check begins as soon as the permissions are
 * held.
 */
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
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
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
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and response
     * queue.
     */
    private val server = MockWebServer()
    /**
     * Order matters: one test compares this array with the requested permissions element by
     * element.
     */
    private val perms = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    // The update server's fixed address is reached through the JVM's proxy setting, over TLS with a
    // certificate for its name that the JVM's trust store holds.
    @Before
    fun proxy() {
        // The certificate carries the update host's name, so the client's hostname check passes
        // against the mock server.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("app.demo-vendor.example").build()
        // Passing true makes the server answer the proxy CONNECT in plain text first and then
        // switch to TLS.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        server.start()
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", "${server.port}")
        // A PKCS12 trust store holding only this certificate, named in the properties below, lets
        // the app's OkHttp client accept the mock server.
        val trust = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("ca", cert.certificate()) }
            .store(trust.outputStream(), "secret".toCharArray())
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
    }

    @After
    fun stop() {
        System.clearProperty("https.proxyHost")
        server.shutdown()
    }

    // Each client opens its own tunnel: CONNECT, then one request over TLS.
    private fun tunnel(response: MockResponse) {
        // The first entry answers the CONNECT and upgrades the socket to TLS, and the second
        // answers the request inside the tunnel. A flow that checks and then downloads therefore
        // needs two tunnels, queued in that order.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        server.enqueue(response)
    }

    /**
     * Without the grant, the activity requests the permissions during setup and no check is made.
     * Tests then call onRequestPermissionsResult themselves.
     */
    private fun start(granted: Boolean): MainActivity {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The file name new.apk in DownPath is the name the download test reads back from the files
     * folder.
     */
    private fun answer(version: String) =
        MockResponse().setBody("""{"VersionCode":"$version","DownPath":"https://app.demo-vendor.example/new.apk"}""")

    @Test
    fun carouselBindsTheSevenPictures() {
        val vp = start(false).vp
        val adapter = vp.adapter as ViewPagerAdapter
        assertEquals(7, adapter.itemCount)
        // The pager's first child is ViewPager2's inner RecyclerView, used here as the parent for
        // a real holder.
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
        // There are three results, one per permission, all denied.
        activity.onRequestPermissionsResult(0, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("应用需要权限请允许", ShadowToast.getTextOfLatestToast())
        // Waiting one second with no request reaching the server shows that no update check was
        // made after the denial.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun grantingThePermissionsChecksForUpdates() {
        tunnel(answer("1.1.6"))
        val activity = start(false)
        // The grant is made in the shadow too, so the permission state agrees with the results
        // passed in.
        shadowOf(activity.application).grantPermissions(*perms)
        activity.onRequestPermissionsResult(0, perms, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS))
    }

    @Test
    fun sameVersionGivesTheToast() {
        // The reply's version equals the VersionCode the app sends (asserted as 1.1.6 below), so
        // no notice appears and the already-newest toast shows.
        tunnel(answer("1.1.6"))
        start(true)
        // The first thing the server sees is the tunnel CONNECT to port 443, and the real request
        // comes second.
        assertEquals("CONNECT app.demo-vendor.example:443 HTTP/1.1", server.takeRequest(10, TimeUnit.SECONDS)!!.requestLine)
        val url = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl
        assertEquals("/appserives/Services.aspx", url.encodedPath())
        // Comparing one list shows every mismatched query parameter at once.
        assertEquals(listOf("91375", "AppVersion", "dravevel", "1", "1.1.6"),
            listOf("AppId", "Method", "token", "AppType", "VersionCode").map { url.queryParameter(it) })
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已是最新版本！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerVersionShowsTheNoticeAndConfirmInstallsTheDownload() {
        // 1.1.7 is newer than the 1.1.6 the app sends, so the notice appears. The second tunnel
        // serves the download from DownPath.
        tunnel(answer("1.1.7"))
        tunnel(MockResponse().setBody("apk bytes"))
        val activity = start(true)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        notice.findViewById<View>(R.id.tv_dn_sure).performClick()
        // Confirm closes the notice before the download begins.
        assertFalse(notice.isShowing)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("apk bytes", File(activity.getExternalFilesDir(null), "new.apk").readText())
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The authority and the apk path name come from the app's FileProvider setup, and the file
        // name comes from DownPath.
        assertEquals("content://com.dravevel.daqsoftdemo.fileprovider/apk/new.apk", installer.data.toString())
    }

    @Test
    fun noticeCancelClosesWithoutCallingBack() {
        val activity = start(false)
        var called = false
        // Empty text and a callback that only records whether it ran.
        ShowDialog.showUpdateNotice(activity, "", { called = true })
        val notice = ShadowDialog.getLatestDialog()
        // The notice is 80% of the display width: a 320 px display gives 256.
        assertEquals((activity.windowManager.defaultDisplay.width * 0.8).toInt(), notice.window!!.attributes.width)
        assertFalse(shadowOf(notice).isCancelableOnTouchOutside)
        notice.findViewById<View>(R.id.tv_dn_cancle).performClick()
        assertFalse(notice.isShowing)
        assertFalse(called)
    }

    @Test
    fun failedDownloadShowsTheToastAndNoInstaller() {
        // The 404 is thrown inside UpdateDialog's onResponse and ends in onFailure.
        tunnel(MockResponse().setResponseCode(404))
        val activity = start(false)
        // Clears anything started during setup, so the final check sees only what the download
        // started.
        shadowOf(activity).clearNextStartedActivities()
        UpdateDialog("https://app.demo-vendor.example/new.apk", activity)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
