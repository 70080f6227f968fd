/*
 * Shows and edits three video settings (orientation, size and rate), each stored as a string
 * through SharedPrefUtil under a key read from string resources. onCreate binds the layout, then
 * fills each text view from the saved value, or from a fixed entry of the companion arrays when
 * nothing is saved. It also reads the output sizes of the first camera's SurfaceTexture, but that
 * list is only logged. Each dialog method shows one companion array as a list, and a pick writes
 * the chosen entry to preferences and to the matching text view, so the two stay equal. showLogin
 * opens LoginActivity.
 */
package com.solmero.webcam

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.solmero.webcam.databinding.ActivityProfileBinding
import com.solmero.webcam.util.SharedPrefUtil

class ProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.
            setContentView(this, R.layout.activity_profile)
        setSupportActionBar(binding.toolbar)
        // Toolbar navigation calls onBackPressed, so it closes this screen the same way the back
        // key does.
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }


        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Takes the first id the system lists, and an empty id list makes this index throw.
        val cameraId = cameraManager.cameraIdList[0]
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // A null configuration map gives null sizes here, which the elvis operator below turns
        // into an empty list.
        val outputSizes = configs?.getOutputSizes(SurfaceTexture::class.java)

        // Each size becomes "widthxheight", for example 1920 by 1080 gives "1920x1080". The preset
        // options use "*" instead, and this list is only logged.
        val supportedResolutions = outputSizes?.map { "${it.width}x${it.height}" } ?: emptyList()
        Log.d("API", "outputSizes: $outputSizes , supportedResolutions: ${supportedResolutions}")

        // The null checks below treat a null result as nothing saved yet.
        val savedOrientation =
            SharedPrefUtil.getString(this, getString(R.string.saved_orientation_key))
        val savedVideoSize =
            SharedPrefUtil.getString(this, getString(R.string.saved_video_size_key))
        val savedVideoRate =
            SharedPrefUtil.getString(this, getString(R.string.saved_video_rate_key))
        binding.videoOrientation.text = savedOrientation ?: videoOrientationOptions[0]
        // The default is index 1 of the size options, "1280*720". The rate default below is index
        // 1 of the rate options, "24".
        binding.videoSize.text = savedVideoSize ?: videoSizeOptions[1]
        binding.videoRate.text = savedVideoRate ?: videoRateOptions[1]
        Log.d("API", "onCreate: $savedOrientation, $savedVideoSize, $savedVideoRate")
    }

    fun showOrientationDialog(view: View){
        val builder = AlertDialog.Builder(this)
        // The list index "which" points back into the same array, so only array entries can ever
        // be saved. The negative button closes the dialog and saves nothing.
        builder.setTitle("视频方向")
            .setItems(videoOrientationOptions) { dialog, which ->
                SharedPrefUtil.saveString(this, getString(R.string.saved_orientation_key), videoOrientationOptions[which])
                binding.videoOrientation.text = videoOrientationOptions[which]
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
        builder.create().show()
    }

    fun showVideoSizeDialog(view: View){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("视频尺寸")
            .setItems(videoSizeOptions) { dialog, which ->
                SharedPrefUtil.saveString(this, getString(R.string.saved_video_size_key), videoSizeOptions[which])
                binding.videoSize.text = videoSizeOptions[which]
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
        builder.create().show()
    }

    fun showVideoRateDialog(view: View){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("视频帧率")
            .setItems(videoRateOptions) { dialog, which ->
                SharedPrefUtil.saveString(this, getString(R.string.saved_video_rate_key), videoRateOptions[which])
                binding.videoRate.text = videoRateOptions[which]
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
        builder.create().show()
    }

    /**
     * The view argument is not read; the method only starts LoginActivity.
     */
    fun showLogin(view: View){
        startActivity(Intent(this, LoginActivity::class.java))
    }

    /**
     * The arrays are shared by all instances, and onCreate's defaults use fixed indexes, so
     * reordering an array changes which default appears.
     */
    companion object{
        val videoOrientationOptions = arrayOf("竖版", "横版")
        /**
         * Entries use "*", so a saved size reads like "1920*1080", not like the camera's "x"
         * format.
         */
        val videoSizeOptions = arrayOf("640*480", "1280*720", "1920*1080", "2560*1440", "3840*2160")
        val videoRateOptions = arrayOf("15", "24", "25", "30", "50", "60")
    }
}
