package com.solmero.webcam

import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Every call posts to baseUrl and counts as success only on an HTTP 2xx with a body; missing JSON
 * fields or network errors throw rather than return false.
 */
class Api {
    /**
     * Field names match the JSON keys read in getConfigAsync; download_url is var so it can be
     * replaced after fetching.
     */
    data class AppConfig(
        val latest_version: String,
        val force_update_version: String,
        var download_url: String
    )

    private val client = OkHttpClient()
    // The system property "webcam.api" points the calls at another backend.
    private val baseUrl = System.getProperty("webcam.api", "https://api.webcam.example/api/webcam/v1")
    /**
     * Built once per instance from device values, e.g. "webcamclient/0.0.4 (Android 14;
     * <manufacturer> <model>)".
     */
    private val userAgent =
        "webcamclient/0.0.4 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

    suspend fun sendSmsCode(phoneNumber: String): Boolean {
        val url = "$baseUrl/send_sms_code"

        val json = JSONObject().apply {
            put("phone", phoneNumber)
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("User-Agent", userAgent)
            .build()

        Log.d("API", "sendSmsCode url: $url $json $requestBody")
        val response = client.newCall(request).execute()
        val responseBody = response.body
        if (response.isSuccessful && responseBody != null) {
            // string() consumes the body, so it can be read only once per response.
            val responseText = responseBody.string()
            Log.d("API", "sendSmsCode responseBody: $responseText")
            val json = JSONObject(responseText)

            val code = json.getInt("code")
            val msg = json.getString("msg")

            // Success needs both code 0 and msg exactly "ok"; either alone returns false.
            return code == 0 && msg == "ok"
        } else {
            Log.d("API", "sendSmsCode request failed: ${response.code} ${response.message}")
            response.close()
            return false
        }
    }

    suspend fun checkSmsCode(phoneNumber: String, smsCode: String, context: Context): Boolean {
        val url = "$baseUrl/check_sms_code"
        val json = JSONObject().apply {
            put("phone", phoneNumber)
            put("code", smsCode)
        }

        val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("User-Agent", userAgent)
            .build()

        Log.d("API", "checkSmsCode url: $url $requestBody")
        val response = client.newCall(request).execute()
        val responseBody = response.body
        if (response.isSuccessful && responseBody != null) {
            val responseText = responseBody.string()
            Log.d("API", "sendSmsCode responseBody received")
            val json = JSONObject(responseText)

            // getString throws if "token" is absent, so true is returned only after a token is
            // stored under "token" in the "my_app" preferences; apply() writes asynchronously.
            val token = json.getString("token")
            val sharedPreferences = context.getSharedPreferences("my_app", Context.MODE_PRIVATE)
            sharedPreferences.edit().putString("token", token).apply()

            return true
        } else {
            Log.d(
                "API",
                "sendSmsCode request failed: ${response.code} ${response.message} ${responseBody?.string()}"
            )
            return false
        }
    }

    suspend fun addLogAsync(actionId: String, linkId: String): Boolean =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/add_log"

            val json = JSONObject().apply {
                put("action_id", actionId)
                put("link_Id", linkId)
            }

            Log.d("API", "add_log url: $url $json")

            val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("User-Agent", userAgent)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body

            Log.d("API", "add_log url: $url $json $requestBody")
            if (response.isSuccessful && responseBody != null) {
                val responseText = responseBody.string()
                val json = JSONObject(responseText)

                val code = json.getInt("code")
                val msg = json.getString("msg")

                return@withContext code == 0 && msg == "ok"
            } else {
                Log.d("API", "addLog request failed: ${response.code} ${response.message}")
                response.close()
                return@withContext false
            }
        }

    suspend fun addExceptionLogAsync(exception: String): Boolean =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/add_exception_log"

            val json = JSONObject().apply {
                put("exception", exception)
            }

            Log.d("API", "add_log url: $url $json")

            val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .header("User-Agent", userAgent)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body

            Log.d("API", "add_log url: $url $json $requestBody")
            if (response.isSuccessful && responseBody != null) {
                val responseText = responseBody.string()
                val json = JSONObject(responseText)

                val code = json.getInt("code")
                val msg = json.getString("msg")

                return@withContext code == 0 && msg == "ok"
            } else {
                Log.d("API", "addLog request failed: ${response.code} ${response.message}")
                response.close()
                return@withContext false
            }
        }

    suspend fun getConfigAsync(): AppConfig? =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/android_config"

            // OkHttp's post() needs a body, so an empty form lets the config be fetched by POST.
            val requestBody = FormBody.Builder().build()
            val request = Request.Builder().url(url).post(requestBody).build()

            val response = client.newCall(request).execute()
            val responseBody = response.body

            Log.d("API", "responseBody: $responseBody ${response.isSuccessful}")
            if (response.isSuccessful && responseBody != null) {
                val responseText = responseBody.string()
                Log.d("API", "getConfigAsync: $responseText")
                val json = JSONObject(responseText)

                return@withContext AppConfig(
                    latest_version = json.getString("latest_version"),
                    force_update_version = json.getString("force_update_version"),
                    download_url = json.getString("download_url"),
                )
            }
            // Null only for a non-2xx status or a missing body; malformed JSON or missing keys
            // throw instead.
            response.close()
            return@withContext null
        }
}
