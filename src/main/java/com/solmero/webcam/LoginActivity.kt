/*
 * Signs a user in with a phone number and an SMS code. Each button handler checks its input on the
 * main thread, then calls Api on an IO coroutine in GlobalScope and switches back to Main to show
 * the outcome. A successful send starts a 60-second countdown on the send button, and a successful
 * code check leaves the screen through the back action. The countDownTimer field is shared by
 * startCountDown, which replaces it, and onDestroy, which cancels it.
 */
package com.solmero.webcam

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    /**
     * Null until the first successful send, and it holds the one countdown that may be running.
     */
    private var countDownTimer: CountDownTimer? = null
    private lateinit var phoneEditText: EditText
    private lateinit var codeEditText: EditText
    private lateinit var sendCodeButton: Button
    private lateinit var loginButton: Button
    private lateinit var agreePolicyCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val sharedPreferences = getSharedPreferences("my_app", Context.MODE_PRIVATE)
        // The stored token is read only to log whether one exists, so a missing key and an empty
        // value both log false.
        val token = sharedPreferences.getString("token", "")
        Log.d("API", "current token present: ${!token.isNullOrEmpty()}")

        phoneEditText = findViewById(R.id.editText_phone)
        codeEditText = findViewById(R.id.editText_code)
        sendCodeButton = findViewById(R.id.button)
        loginButton = findViewById(R.id.button_login)
        agreePolicyCheckBox = findViewById(R.id.checkBox)

        sendCodeButton.setOnClickListener {
            val phoneNumber = phoneEditText.text.toString()
            if (!isValidPhone(phoneNumber)) {
                Toast.makeText(this, "手机号格式错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The request runs on IO, and a network error or a malformed reply counts as a refusal.
            // Toasts and button text are updated only after switching back to Main.
            GlobalScope.launch(Dispatchers.IO) {
                val result: Boolean = runCatching { Api().sendSmsCode(phoneNumber) }.getOrDefault(false)
                if (result) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@LoginActivity, "发送成功", Toast.LENGTH_SHORT).show()
                        startCountDown()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@LoginActivity, "发送验证码失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        loginButton.setOnClickListener {
            val smsCode = codeEditText.text.toString()
            // Only the length is checked, so "12ab56" passes here and is sent to Api as it stands.
            if (smsCode.length != 6) {
                Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val phoneNumber = phoneEditText.text.toString()
            if (!isValidPhone(phoneNumber)) {
                Toast.makeText(this, "手机号格式错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            GlobalScope.launch(Dispatchers.IO) {
                val result: Boolean =
                    runCatching { Api().checkSmsCode(phoneNumber, smsCode, this@LoginActivity) }.getOrDefault(false)
                if (result) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@LoginActivity, "登陆成功", Toast.LENGTH_SHORT).show()
                        // On success the back action is run, which by default finishes this
                        // activity.
                        this@LoginActivity.onBackPressed()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@LoginActivity, "验证码错误", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Accepts exactly 11 digits beginning with 1: "12345678901" passes, while "1234567890" (10
     * digits) or "22345678901" fails.
     */
    private fun isValidPhone(phone: String): Boolean {
        return phone.matches(Regex("^1\\d{10}$"))
    }

    fun startCountDown() {
        // Lasts 60000 ms with a tick every 1000 ms. Integer division shows whole seconds, so 59999
        // ms reads "59 s". A countdown still running is cancelled first.
        countDownTimer?.cancel()
        // The timer is started from the Main context, so onTick and onFinish run on the main
        // thread and may touch the button.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                sendCodeButton.text = "${(millisUntilFinished / 1000)} s"
            }

            override fun onFinish() {
                // Puts the send label back once the time runs out.
                sendCodeButton.text = "发送验证码"
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so the timer does not keep updating the button of a destroyed
        // activity.
        countDownTimer?.cancel()
    }
}
