/*
 * Runs OkHttpPlatformWebSocketClient against a hand-written WebSocket server on a loopback port
 * chosen by the system. The server thread reads the upgrade request, answers with the computed
 * accept key, pushes one unmasked text frame, then reads one masked client frame. It completes a
 * future with the Authorization header and the unmasked text. The test waits up to five seconds
 * each for the pushed text and for that future, then cancels the session and closes the server.
 */
package com.platform.sdk.core

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class OkHttpPlatformWebSocketClientTest {
    @Test
    fun connectsWithHeadersAndExchangesTextFramesOverLoopback() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val received = CompletableFuture<Pair<String, String>>()
        thread(isDaemon = true) {
            server.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                // Collects header lines up to the blank line that ends the upgrade request, or up
                // to the end of the stream.
                val headers = generateSequence { input.readLine()?.takeIf(String::isNotEmpty) }.toList()
                val key = headers.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(':').trim()
                // The accept value is the Base64 SHA-1 of the client key joined with the fixed
                // GUID from the WebSocket standard; the client checks it before the connection
                // opens.
                val accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
                )
                val out = socket.getOutputStream()
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
                // 0x81 marks a final text frame, and 5 is the unmasked payload length, matching
                // the five bytes of hello.
                out.write(byteArrayOf(0x81.toByte(), 5) + "hello".toByteArray())
                out.flush()
                // A client frame is masked: opcode, masked length, 4-byte mask, then the payload.
                input.readUnsignedByte()
                // Clearing the top bit drops the mask flag; what is left is the length, which fits
                // in these seven bits for a short payload like ping.
                val length = input.readUnsignedByte() and 0x7f
                val mask = ByteArray(4).also(input::readFully)
                // Each payload byte is XORed with the mask byte at its index modulo 4, which
                // restores the text the client sent.
                val payload = ByteArray(length).also(input::readFully).mapIndexed { i, b -> (b.toInt() xor mask[i % 4].toInt()).toByte() }
                received.complete(headers.first { it.startsWith("Authorization:", true) } to String(payload.toByteArray()))
            }
        }
        val texts = LinkedBlockingQueue<String>()
        val session = OkHttpPlatformWebSocketClient().connect(
            PlatformWebSocketRequest.builder().uri(URI.create("ws://127.0.0.1:${server.localPort}/rt")).header("Authorization", "Bearer grant").build(),
            object : PlatformWebSocketListener {
                override fun onOpen() = Unit
                override fun onText(text: String) { texts += text }
                override fun onBinary(bytes: ByteArray) = Unit
                // A failure is queued as text as well, so a broken connection shows up as the
                // value failure in the first assertion instead of a timeout.
                override fun onFailure(error: Throwable) { texts += "failure" }
                override fun onClosed(code: Int, reason: String) = Unit
            },
        )

        assertEquals("hello", texts.poll(5, TimeUnit.SECONDS))
        session.sendText("ping")
        assertEquals("Authorization: Bearer grant" to "ping", received.get(5, TimeUnit.SECONDS))
        session.cancel()
        server.close()
    }
}
