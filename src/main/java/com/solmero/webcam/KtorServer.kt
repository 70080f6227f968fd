/*
 * Streams byte chunks from an embedded Netty server on port 8080 to one WebSocket client at
 * /audio.pcm. Each new connection closes the previous session and replaces wsClient, which send
 * reads on every call. Chunks sent while no client is connected are dropped. start runs the server
 * on an IO scope, and stop shuts it down and clears the client.
 */
package com.solmero.webcam

import android.util.Log
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.autohead.AutoHeadResponse
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.close
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KtorServer {
    /**
     * Guards start and stop against repeat calls. It is cleared only after the engine stops.
     */
    private var isRunning = false
    var wsClient: WsClient? = null

    private val server: NettyApplicationEngine by lazy {
        embeddedServer(Netty, port = 8080) {
            install(WebSockets)
            install(CORS) { anyHost() }
            install(PartialContent)
            install(AutoHeadResponse)
            routing {
                webSocket("/audio.pcm") {
                    Log.d("KtorServer", "ws connecting")
                    // Only one listener is kept: the older session is closed before the new one
                    // takes its place.
                    wsClient?.session?.close()
                    wsClient = WsClient(this)
                    // Incoming frames are ignored; the loop only waits for the client to disconnect.
                    for (frame in incoming) {
                    }
                    Log.d("KtorServer", "ws disconnecting")
                }
            }
        }
    }

    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    fun start() {
        if (isRunning) return
        isRunning = true
        scope.launch {
            // start(true) blocks this coroutine until the engine stops, so isRunning resets only
            // afterwards.
            server.start(true)
            isRunning = false
        }
    }

    // Started on the caller's thread, so chunks enter the socket's queue in the order they come.
    fun send(data: ByteArray) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                wsClient?.session?.send(data)
            } catch (e: Exception) {
                e.printStackTrace()
                // After a failed send, later chunks are skipped until a new client connects.
                wsClient = null
            }
        }
    }

    fun stop() {
        if (!isRunning) return
        scope.launch {
            // Zero grace period and timeout stop the engine at once.
            server.stop(0L, 0L)
            wsClient?.session?.close()
            wsClient = null
        }
    }
}
