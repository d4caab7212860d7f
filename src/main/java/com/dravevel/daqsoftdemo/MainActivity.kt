/*
 * Main screen that shows a web page, a swipeable pager of seven background images and a shortcut
 * to system settings, and checks for a newer app version once the storage and phone-state
 * permissions are held. onCreate asks EasyPermissions first. If every permission is already
 * granted, the version check runs at once; otherwise it runs later from onPermissionsGranted, once
 * the full set is held. The check sends the installed version name through a Retrofit call. If the
 * server reports a different version, a confirmation dialog appears, and its button opens the
 * download dialog with the returned path.
 */
package com.dravevel.daqsoftdemo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import androidx.viewpager2.widget.ViewPager2

import com.dravevel.daqsoftdemo.adapter.ViewPagerAdapter
import com.dravevel.daqsoftdemo.dialog.ShowDialog
import com.dravevel.daqsoftdemo.dialog.UpdateDialog
import com.dravevel.daqsoftdemo.retrofit.RetrofitUtil
import com.dravevel.daqsoftdemo.util.PackageUtils

import java.util.ArrayList

import okhttp3.ResponseBody

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : Activity(), EasyPermissions.PermissionCallbacks, View.OnClickListener {

    lateinit var vp: ViewPager2
    lateinit var webView: WebView
    lateinit var tvWlanSettings: TextView
    /**
     * These three permissions are always checked together; the update check only runs when every
     * one of them is granted.
     */
    var perms = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The views are set up after this branch either way, so the page and pager appear while
        // the permission request is open and after a denial too.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            getAppVersion()
        } else {
            // Request code 0 is never read back; results arrive through
            // onRequestPermissionsResult, which hands them to EasyPermissions.
            EasyPermissions.requestPermissions(this, "应用需要权限请允许", 0, *perms)
        }
        initView()
        initViewPager()
    }

    fun initView() {
        webView = findViewById(R.id.webview)
        tvWlanSettings = findViewById(R.id.tv_wlan_setting)
        tvWlanSettings.setOnClickListener(this)
        webView.settings.javaScriptEnabled = true
        // Serves the page from the WebView cache whenever a copy exists, even a stale one, and
        // goes to the network only when there is none.
        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.loadWithOverviewMode = true
        // The initial scale is a percentage, so 95 draws the page at 95% of its size.
        webView.setInitialScale(95)
        webView.loadUrl("https://project.demo-vendor.example/sc-iptv/#/")
    }

    fun initViewPager() {
        vp = findViewById(R.id.vp)
        // Drawable ids in display order; the pager shows one page per entry, seven in all.
        val data: ArrayList<Int> = arrayListOf()
        data.add(R.mipmap.bg1)
        data.add(R.mipmap.bg2)
        data.add(R.mipmap.bg3)
        data.add(R.mipmap.bg4)
        data.add(R.mipmap.bg5)
        data.add(R.mipmap.bg6)
        data.add(R.mipmap.bg7)
        vp.adapter = ViewPagerAdapter(this, data)
    }

    //检查应用更新
    private fun getAppVersion() {
        try {
            val versionMessage = PackageUtils.getVersionName(this@MainActivity)
            RetrofitUtil().request()
                    .getLastVersionInfo(
                            "https://app.demo-vendor.example/appserives/Services.aspx",
                            "91375",
                            "AppVersion",
                            "dravevel",
                            "1",
                            versionMessage
                    )
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            try {
                                // The whole body is read as text and parsed as JSON; a malformed
                                // body or a missing field throws and only gets logged below, so
                                // neither the prompt nor the toast appears.
                                val result: String = response.body().string()
                                val json = JSONObject(result)
                                // Compares the server's VersionCode with the local version name as
                                // plain strings: "1.2" against "1.3" shows the prompt, and
                                // identical text shows the up-to-date toast, whichever side is
                                // newer.
                                if (json.getString("VersionCode") != versionMessage) {
                                    val fileapk = json.getString("DownPath")
                                    ShowDialog.showUpdateNotice(this@MainActivity, "", object : ShowDialog.OnSureCallback {
                                        override fun click() {
                                            UpdateDialog(fileapk, this@MainActivity)
                                        }
                                    })
                                } else {
                                    Toast.makeText(this@MainActivity, "已是最新版本！", Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the system result to EasyPermissions, which turns it into onPermissionsGranted and
     * onPermissionsDenied calls on this activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>?) {
        // Checks the full set again because this callback can fire when only some permissions were
        // granted.
        if (EasyPermissions.hasPermissions(this, *this.perms)) {
            getAppVersion()
        }
    }

    /**
     * Runs when any requested permission is refused; only a toast is shown, and the update check
     * is not started.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>?) {
        Toast.makeText(this, "应用需要权限请允许", Toast.LENGTH_LONG).show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_wlan_setting -> {
                // Opens the top-level system settings screen, not a Wi-Fi page.
                val intent = Intent(Settings.ACTION_SETTINGS)
                startActivity(intent)
            }
        }
    }
}
