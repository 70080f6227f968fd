/*
 * Shows the camera's preview on a TextureView at the saved size and frame rate, and streams the
 * microphone through a local server to the PC whose address arrives in the extra "url". onCreate
 * reads the settings, sets the orientation and then settles the camera permission. A grant opens
 * the camera, starts the server and the audio capture and then calls connectPc. startPreview is
 * reached from two callbacks, the camera opening and the surface becoming available, and it
 * returns early until both are present. onDestroy stops the audio before the server it feeds, and
 * closes the session before the device.
 */
package com.solmero.webcam

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Range
import android.view.Surface
import android.view.TextureView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.solmero.webcam.util.SharedPrefUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams to the PC at the extra "url": the camera's preview with the saved settings, and the
 * microphone's PCM on KtorServer's websocket.
 */
class Camera2Activity : AppCompatActivity() {
    private lateinit var textureView: TextureView
    private lateinit var audioUtil: AudioUtil
    /**
     * Holds "width*height", for example "640*480", which startPreview splits and parses.
     */
    private lateinit var videoSize: String
    /**
     * Holds a decimal frames-per-second value, used as both ends of the auto-exposure target
     * range.
     */
    private lateinit var videoRate: String
    private val ktorServer = KtorServer()
    /**
     * Set only in onOpened; startPreview treats null as "camera not open yet".
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Kept only so that onDestroy can close the session.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; the launcher's result goes to the same handler as the
     * already-granted case.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onCameraPermission(granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera2)
        // A missing setting falls back to a fixed entry of ProfileActivity's option lists: index 0
        // for orientation, index 1 for size and rate.
        val orientation = SharedPrefUtil.getString(this, getString(R.string.saved_orientation_key))
            ?: ProfileActivity.videoOrientationOptions[0]
        videoSize = SharedPrefUtil.getString(this, getString(R.string.saved_video_size_key))
            ?: ProfileActivity.videoSizeOptions[1]
        videoRate = SharedPrefUtil.getString(this, getString(R.string.saved_video_rate_key))
            ?: ProfileActivity.videoRateOptions[1]
        Log.d("API", "Camera2Activity: $orientation $videoSize $videoRate")
        // Only the exact string "横版" selects landscape; any other value, including an unexpected
        // one, gives portrait.
        requestedOrientation = if (orientation == "横版") {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        textureView = findViewById(R.id.texture_view)
        // The surface can become ready before or after the camera opens, so this callback and
        // onOpened both try startPreview.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                startPreview()
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        // The audio helper gets the server's send as its output; it is only created here and
        // starts only after the permission grant.
        audioUtil = AudioUtil(this, ktorServer::send)

        val permission = Manifest.permission.CAMERA
        // There are three outcomes: already granted goes on at once; the rationale case counts as
        // a denial and closes the screen without asking; otherwise the system asks and
        // cameraLauncher receives the answer.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onCameraPermission(true)
        } else if (shouldShowRequestPermissionRationale(permission)) {
            onCameraPermission(false)
        } else {
            cameraLauncher.launch(permission)
        }
    }

    /**
     * The audio server and capture start only once the camera's permission is settled, so the two
     * permission requests don't overlap; a denial closes the screen.
     */
    private fun onCameraPermission(granted: Boolean) {
        if (!granted) {
            Toast.makeText(this, "没有权限", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The server is started before the PC is told to connect, so the websocket that the PC
        // opens finds a listener.
        openCamera()
        ktorServer.start()
        audioUtil.start()
        connectPc()
    }

    /**
     * Tells the PC at the extra "url" to open the audio websocket; a failure is logged and shown.
     */
    private fun connectPc() {
        // The extra may be absent; url!! then throws inside the try, so a missing address is
        // logged and shown like a network failure.
        val url = intent.getStringExtra("url")
        // Runs on IO because execute() blocks; OkHttp does not throw on an HTTP error status, so
        // such a reply is only logged.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute()
                Log.d("API", "connect: $url ${response.code}")
                response.close()
            } catch (e: Exception) {
                Log.d("API", "connect failed: $url", e)
                // Toasts must be shown from the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@Camera2Activity, "连接电脑失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * openCamera is called only from onCameraPermission(true), so the permission is already held.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Opens the first listed camera; a null handler delivers these callbacks on the calling
        // thread's looper, here the main thread.
        cameraManager.openCamera(cameraManager.cameraIdList[0], object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                startPreview()
            }
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }
            override fun onError(camera: CameraDevice, error: Int) {
                Log.d("API", "camera error: $error")
                camera.close()
            }
        }, null)
    }

    /**
     * Runs once both the camera and the preview's surface are there, whichever comes last.
     */
    private fun startPreview() {
        // Returns without effect until both the opened camera and the surface exist; whichever
        // call comes second builds the session.
        val camera = cameraDevice ?: return
        val texture = textureView.surfaceTexture ?: return
        // For "640*480", this gives width 640 and height 480; a value with fewer than two
        // "*"-separated parts throws here.
        val (width, height) = videoSize.split("*").map { it.toInt() }
        // Set before the Surface is wrapped, so the camera delivers frames at the chosen size
        // rather than the view's size.
        texture.setDefaultBufferSize(width, height)
        val surface = Surface(texture)
        // For a rate of 30, the range becomes 30..30, which pins the frame rate instead of letting
        // auto-exposure vary it.
        val rate = videoRate.toInt()
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(rate, rate))
        }.build()
        camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                // The repeating request has no capture callback; it keeps the preview running
                // until the session is closed.
                session.setRepeatingRequest(request, null, null)
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.d("API", "capture session failed")
            }
        }, Handler(mainLooper))
    }

    override fun onDestroy() {
        super.onDestroy()
        audioUtil.stop()
        ktorServer.stop()
        captureSession?.close()
        cameraDevice?.close()
    }
}
