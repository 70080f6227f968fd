package com.solmero.webcam

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Runs each test against its own backend stand-in, with Api's setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected var backend = BackendStub()

    @Before
    fun pointApi() {
        System.setProperty("webcam.api", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Points Api at a path that the backend doesn't serve, so that every call gets a 404. */
    protected fun pointApiAtMissingPath() {
        System.setProperty("webcam.api", backend.baseUrl + "/gone")
    }

    protected fun useBackend(stub: BackendStub) {
        backend.stop()
        backend = stub
        pointApi()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [value] gives something other than null or false. */
    protected fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            val result = value()
            if (result != null && result != false) return result
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    protected fun loggedAction(id: String) = backend.logs.any { it.optString("action_id") == id }
}
