package com.solmero.webcam

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.nsd.NsdManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

class MainActivityTest : AppTest() {
    /**
     * Overloads AppTest's joinWifi(ssid), which it calls with a fixed network name.
     */
    @Before
    fun joinWifi() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        joinWifi("HomeNet")
    }

    private fun create(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    /** Shows the main screen, which searches for two seconds after each resume. */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns null until a dialog has been shown, so waitFor can poll it.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun versionCheck() {
        useBackend(BackendStub(forceUpdateVersion = "0.0.10", downloadUrl = "http://127.0.0.1/webcam.apk"))
        val activity = create()
        val dialog = waitFor { latestDialog() }
        assertFalse(shadowOf(dialog as Dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val download = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("http://127.0.0.1/webcam.apk", download.dataString)
        // The dialog stays open after the download click, so its negative button can still be
        // pressed and must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { activity.isFinishing }
    }

    @Test
    fun sameVersionShowsNoDialogAndFailedConfigShowsToast() {
        create()
        // Waits for action "101" first, then allows 300 ms for any late dialog before asserting
        // that none appeared.
        waitFor { loggedAction("101") }
        Thread.sleep(300)
        idle()
        assertNull(latestDialog())

        pointApiAtMissingPath()
        create()
        waitFor { ShadowToast.getTextOfLatestToast() == "获取配置信息失败" }

        // Reset so that the earlier identical toast cannot satisfy the next wait; both a 404 and a
        // refused connection must give the same toast.
        ShadowToast.reset()
        pointApiAtNoServer()
        create()
        waitFor { ShadowToast.getTextOfLatestToast() == "获取配置信息失败" }
    }

    @Test
    fun showsPhoneInfo() {
        // The device name is expected to be the manufacturer and the model joined by a space.
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("P1")
        val activity = launch()
        idle()
        assertEquals("Acme P1", text(activity, R.id.current_device_name))
        assertEquals("HomeNet", text(activity, R.id.current_wifi_name))
        // The expected IP depends on the host running the test: any non-loopback, non-link-local
        // IPv4 address, or empty text when there is none.
        val ipv4 = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .map { it.hostAddress }
        val shown = text(activity, R.id.current_ip_address)
        if (ipv4.isEmpty()) assertEquals("", shown) else assertTrue(shown in ipv4)
        // Polls until the refresh button's animation is gone before the test ends.
        waitFor { activity.binding.refreshButton.animation == null }
    }

    @Test
    fun findsPcsOnTheNetwork() {
        val activity = launch()
        // The test answers "Solmero-PC" and "Printer" at once and leaves busy and late unresolved;
        // "Printer" is expected to stay off the list.
        val (busy, late) = listOf(service("Solmero-Busy"), service("Solmero-Late"))
        announce(activity, "Solmero-PC", "Printer").run { onServiceFound(busy); onServiceFound(late) }
        // Older platforms refuse a second resolve while one runs; the search asks again.
        nsd(activity).getResolveListeners(busy)!!.single().onResolveFailed(busy, NsdManager.FAILURE_ALREADY_ACTIVE)
        // After the FAILURE_ALREADY_ACTIVE reply, a second resolve listener for the same service
        // must be registered.
        assertEquals(2, nsd(activity).getResolveListeners(busy)!!.size)
        resolve(activity, busy)
        val list = activity.findViewById<ListView>(R.id.device_list)
        // The two rows are "Solmero-PC" and busy; row 0 is the one found first.
        waitFor { list.adapter.count == 2 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("Solmero-PC", row.findViewById<TextView>(R.id.text_view_1).text)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.connect_button).visibility)
        assertEquals(View.GONE, activity.binding.searchingIcon.visibility)
        assertEquals(View.GONE, activity.binding.noDeviceWords.visibility)
        waitFor { loggedAction("102") }
        // A resolve that comes after the search has ended leaves the shown list alone.
        resolve(activity, late)
        idle()
        assertEquals(2, list.adapter.count)

        // A refresh searches again with nothing announced: the text goes to "正在搜索可连接设备", then to
        // "没有搜到可连接设备", and the icon and words become visible.
        activity.binding.refreshButton.performClick()
        waitFor { text(activity, R.id.no_device_words) == "正在搜索可连接设备" }
        waitFor { text(activity, R.id.no_device_words) == "没有搜到可连接设备" }
        assertEquals(View.VISIBLE, activity.binding.searchingIcon.visibility)
        assertEquals(View.VISIBLE, activity.binding.noDeviceWords.visibility)

        // A search whose discovery fails to start ends as one that found nothing.
        activity.binding.refreshButton.performClick()
        // announce with no names only waits for the search's listener; the shadow's listeners are
        // cleared before the failure is reported.
        val listener = announce(activity)
        ShadowNsdManager.reset()
        listener.onStartDiscoveryFailed("_http._tcp", NsdManager.FAILURE_INTERNAL_ERROR)
        waitFor { text(activity, R.id.no_device_words) == "没有搜到可连接设备" }
    }

    @Test
    fun connectsToAFoundPc() {
        val activity = create()
        val list = activity.findViewById<ListView>(R.id.device_list)
        // The row is built straight from MyAdapter; the PC's own port, here 8090, goes into the
        // "/connect" url.
        val row = MyAdapter(activity, listOf(MyData("Solmero-PC", "127.0.0.1", "8090"))).getView(0, null, list)
        row.findViewById<View>(R.id.connect_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Camera2Activity::class.java.name, intent.component!!.className)
        assertEquals("http://127.0.0.1:8090/connect", intent.getStringExtra("url"))
    }

    @Test
    fun connectsByIp() {
        val activity = create()
        activity.binding.ipConnect.performClick()
        val dialog = latestDialog()!!
        // The input field is the first child of the AlertDialog's custom frame.
        val field = dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        field.setText("127.0.0.1")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val intent = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Camera2Activity::class.java.name, intent.component!!.className)
        // A typed IP always gets port 8089.
        assertEquals("http://127.0.0.1:8089/connect", intent.getStringExtra("url"))

        // Cancelling the IP dialog must start nothing.
        activity.binding.ipConnect.performClick()
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun opensHelp() {
        val activity = create()
        // The notice and the tutorial button must both open the same help page.
        for (view in listOf(activity.binding.mainNotice, activity.binding.tutorialButton)) {
            view.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://help.app-vendor.example/guide/", intent.dataString)
        }
    }

    @Test
    fun sendsUsageAndCrashLogs() {
        var passedOn: Throwable? = null
        // Installed before create, so the activity's crash handler is expected to wrap this one
        // and pass the crash on, which assertSame checks.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        create()
        waitFor { loggedAction("101") }
        val crash = IllegalStateException("camera gone")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, passedOn)
        val log = waitFor { backend.logs.firstOrNull { it.has("exception") } }
        val exception = log.getString("exception")
        // The logged text is the message, a newline and then the stack trace, which contains this
        // test's frame because the exception was created here.
        assertTrue(exception.startsWith("camera gone\njava.lang.IllegalStateException: camera gone"))
        assertTrue(exception.contains("at com.solmero.webcam.MainActivityTest.sendsUsageAndCrashLogs"))
    }
}
