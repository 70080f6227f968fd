/*
 * Wraps one Ktor DefaultWebSocketSession, and data-class equality compares only that session.
 */
package com.solmero.webcam

import io.ktor.websocket.DefaultWebSocketSession

data class WsClient (val session: DefaultWebSocketSession)
