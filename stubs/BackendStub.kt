// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves the five calls that Api makes, with their logic, under the path of Api's base URL.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendStub(
    private val latestVersion: String = "0.0.4",
    private val forceUpdateVersion: String = "0.0.4",
    private val downloadUrl: String = "http://127.0.0.1/download",
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val random = SecureRandom()

    /** The last code sent to each phone, as its SMS carries it. */
    val sentCodes = ConcurrentHashMap<String, String>()

    /** The bodies of add_log and add_exception_log, in the order they came. */
    val logs = CopyOnWriteArrayList<JSONObject>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        route("send_sms_code") { body ->
            val phone = body.getString("phone")
            val code = "%06d".format(random.nextInt(1_000_000))
            sentCodes[phone] = code
            println("SMS to $phone: 验证码 $code")
            200 to OK
        }
        route("check_sms_code") { body ->
            val sent = sentCodes[body.getString("phone")]
            if (sent != null && sent == body.getString("code")) {
                200 to JSONObject().put("token", UUID.randomUUID().toString())
            } else {
                403 to JSONObject().put("code", 1).put("msg", "wrong code")
            }
        }
        route("add_log") { body -> logs.add(body); 200 to OK }
        route("add_exception_log") { body -> logs.add(body); 200 to OK }
        route("android_config") {
            200 to JSONObject()
                .put("latest_version", latestVersion)
                .put("force_update_version", forceUpdateVersion)
                .put("download_url", downloadUrl)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(name: String, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext("$PATH/$name") { exchange: HttpExchange ->
            exchange.use {
                val text = it.requestBody.readBytes().decodeToString()
                // android_config posts an empty form; the others post JSON.
                val (status, answer) = handle(if (text.startsWith("{")) JSONObject(text) else JSONObject())
                val bytes = answer.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    private companion object {
        const val PATH = "/api/webcam/v1"
        val OK get() = JSONObject().put("code", 0).put("msg", "ok")
    }
}
