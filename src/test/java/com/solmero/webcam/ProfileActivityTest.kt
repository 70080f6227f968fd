package com.solmero.webcam

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ProfileActivityTest : AppTest() {
    @Before
    fun setUpCamera() = addCamera()

    private fun open() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    private fun shown(activity: ProfileActivity) =
        listOf(R.id.video_orientation, R.id.video_size, R.id.video_rate)
            .map { activity.findViewById<TextView>(it).text.toString() }

    @Test
    fun videoSettings() {
        val activity = open()
        // ProfileActivity is expected to log the camera's output sizes under the "API" tag.
        assertTrue(ShadowLog.getLogsForTag("API").any { it.msg.startsWith("outputSizes") })
        assertEquals(listOf("竖版", "1280*720", "24"), shown(activity))
        // Clicks each text view's parent row and picks an item by index: 1 for orientation, 2 for
        // size and 2 for rate.
        for ((id, which) in listOf(R.id.video_orientation to 1, R.id.video_size to 2, R.id.video_rate to 2)) {
            (activity.findViewById<View>(id).parent as View).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, 0)
        }
        val chosen = listOf("横版", "1920*1080", "25")
        assertEquals(chosen, shown(activity))
        // A fresh activity must read back the same saved values.
        assertEquals(chosen, shown(open()))

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun smsLogin() {
        val profile = open()
        profile.findViewById<View>(R.id.login).performClick()
        // The intent that the profile screen started is used to build the LoginActivity.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        val phone = login.findViewById<EditText>(R.id.editText_phone)
        val code = login.findViewById<EditText>(R.id.editText_code)
        val send = login.findViewById<Button>(R.id.button)
        val submit = login.findViewById<Button>(R.id.button_login)
        // Resets the toasts first, so an earlier identical toast cannot satisfy the wait.
        fun toast(text: String, click: Button) {
            ShadowToast.reset()
            click.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == text }
        }

        // A 10-digit number must be rejected before any request is made.
        phone.setText("2380013800")
        toast("手机号格式错误", send)
        phone.setText("13800138000")
        // A 404 and a refused connection must both give the same send-failure toast.
        pointApiAtMissingPath()
        toast("发送验证码失败", send)
        pointApiAtNoServer()
        toast("发送验证码失败", send)
        pointApi()
        toast("发送成功", send)
        // A successful send starts a countdown that shows "60 s".
        assertEquals("60 s", send.text)
        val sent = backend.sentCodes.getValue("13800138000")
        code.setText(sent.substring(1))
        toast("验证码错误", submit)
        // Picks a six-digit code that is certain to differ from the one sent.
        code.setText(if (sent == "000000") "111111" else "000000")
        toast("验证码错误", submit)
        code.setText(sent)
        // Even the right code gives "验证码错误" when the server cannot be reached.
        pointApiAtNoServer()
        toast("验证码错误", submit)
        pointApi()
        toast("登陆成功", submit)
        // The token is kept in the "my_app" preferences, not in SharedPrefUtil's "settings" file.
        val prefs = app.getSharedPreferences("my_app", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
        assertTrue(login.isFinishing)
    }
}
