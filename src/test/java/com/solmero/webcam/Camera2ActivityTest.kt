package com.solmero.webcam

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Range
import android.view.TextureView
import com.solmero.webcam.util.SharedPrefUtil
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowToast
import stubs.ReceiverStub

/** Robolectric's capture session, keeping the repeating request so that a test can read it. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?
    ): Int {
        // Stored in the companion object because the test cannot reach this shadow instance
        // directly.
        repeating = request
        return 1
    }

    companion object {
        var repeating: CaptureRequest? = null
    }
}

/**
 * Installs the recording shadow for every test in this class.
 */
@Config(shadows = [RecordingCaptureSession::class])
class Camera2ActivityTest : AppTest() {
    private val intent = Intent(app, Camera2Activity::class.java).putExtra("url", "http://127.0.0.1:8089/connect")

    @Test
    fun streamsToThePc() {
        addCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        SharedPrefUtil.saveString(app, app.getString(R.string.saved_orientation_key), "横版")
        SharedPrefUtil.saveString(app, app.getString(R.string.saved_video_size_key), "640*480")
        SharedPrefUtil.saveString(app, app.getString(R.string.saved_video_rate_key), "30")
        // Each read waits 10 ms and then reports a full buffer, so capture yields a steady stream
        // of bytes without spinning.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                return size
            }
        })
        val receiver = ReceiverStub()
        try {
            // setup() runs create, start and resume; with both permissions granted,
            // onCameraPermission(true) runs at once.
            val controller = Robolectric.buildActivity(Camera2Activity::class.java, intent).setup()
            idle()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().requestedOrientation)
            var bufferSize: Pair<Int, Int>? = null
            // Overriding setDefaultBufferSize records the size that startPreview asks for.
            val texture = object : SurfaceTexture(0) {
                override fun setDefaultBufferSize(width: Int, height: Int) {
                    bufferSize = width to height
                }
            }
            val view = controller.get().findViewById<TextureView>(R.id.texture_view)
            view.setSurfaceTexture(texture)
            // The test calls the listener itself, so that startPreview finds both the surface and
            // the opened camera.
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
            idle()
            assertEquals(640 to 480, bufferSize)
            // The saved rate "30" should arrive as the range 30..30.
            assertEquals(Range(30, 30), RecordingCaptureSession.repeating!!.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))

            // Polled because the connect request and the audio run off the main thread.
            waitFor { receiver.connects.get() == 1 && receiver.pcmBytes.get() > 0 }
            controller.destroy()
            // Polls until a connection to port 8080 is refused, which shows that onDestroy stopped
            // the server.
            waitFor { runCatching { Socket("127.0.0.1", 8080).close() }.isFailure }
        } finally {
            receiver.stop()
        }
    }

    @Test
    fun refusedCameraClosesTheScreen() {
        // With no permission granted and no rationale due, onCreate launches the system request,
        // which the test answers with a denial.
        val controller = Robolectric.buildActivity(Camera2Activity::class.java, intent).setup()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast())
        assertEquals(true, activity.isFinishing)
        controller.destroy()
    }
}
