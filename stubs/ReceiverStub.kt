// Stand-in for the PC's receiver program, which runs on another machine: it answers /connect, then
// opens the phone's ws://<caller>:8080/audio.pcm and counts the PCM bytes that arrive.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class ReceiverStub(port: Int = 8089) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val client = OkHttpClient()
    private var socket: WebSocket? = null
    val connects = AtomicInteger()
    val pcmBytes = AtomicLong()

    init {
        server.createContext("/connect") { exchange ->
            exchange.use {
                connects.incrementAndGet()
                it.sendResponseHeaders(200, -1)
                openAudio(it.remoteAddress.address.hostAddress, 20)
            }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
        val open = socket
        socket = null
        open?.cancel()
    }

    private fun openAudio(host: String, tries: Int) {
        val request = Request.Builder().url("ws://$host:8080/audio.pcm").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                pcmBytes.addAndGet(bytes.size.toLong())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The phone's server may still be starting: try again a little later.
                if (tries > 1 && socket === webSocket) {
                    Thread.sleep(250)
                    openAudio(host, tries - 1)
                }
            }
        })
    }
}
