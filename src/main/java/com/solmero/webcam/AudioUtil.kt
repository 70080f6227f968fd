package com.solmero.webcam

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * Captures microphone audio as 16-bit mono PCM at 44100 Hz and hands each chunk to onData on a
 * background thread. The class must be created before the activity is started, because it
 * registers a result launcher.
 */
class AudioUtil(
    private val context: ComponentActivity,
    private val onData: (ByteArray) -> Unit
) {
    private var recorder: AudioRecord? = null
    private var isRunning = false

    private val permission = Manifest.permission.RECORD_AUDIO
    /**
     * Capture starts only if permission is granted; a denial does nothing.
     */
    private val launcher: ActivityResultLauncher<String> =
        context.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startAudio()
        }

    fun start() {
        if (ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startAudio()
        } else if (context.shouldShowRequestPermissionRationale(permission)) {
            // After an earlier denial, the user sees a toast and is not asked again.
            Toast.makeText(context, "没有权限", Toast.LENGTH_LONG).show()
        } else {
            launcher.launch(permission)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startAudio() {
        // Stops repeated start() calls or permission callbacks from opening a second recorder and
        // thread.
        if (isRunning) return
        isRunning = true

        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // The size is in bytes: at 44100 samples/s × 2 bytes, one second is 88200 bytes.
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            minBuffer
        )

        recorder?.startRecording()

        // The thread keeps to its own recorder, so a later start() doesn't hand it the next one.
        val record = recorder
        thread {
            val buffer = ByteArray(minBuffer)
            // The loop ends once stop() stops this recorder, or a read fails.
            while (record?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                val readSize = record.read(buffer, 0, buffer.size)
                if (readSize < 0) {
                    break
                }
                // Each read is passed as its own copy of the bytes it filled, so a receiver may keep it.
                onData(buffer.copyOf(readSize)) // 把 PCM 音频数据回调出去
            }
            record?.apply {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
                release()
            }
        }
    }

    /**
     * Resetting isRunning allows start() to open a new recorder.
     */
    fun stop() {
        recorder?.apply {
            if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
            release()
        }
        recorder = null
        isRunning = false
    }
}
