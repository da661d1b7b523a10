package app.display

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Opens the socket, starts the read and heartbeat loops and performs the handshake.
 */
suspend fun NetworkClient.connect(width: Int, height: Int, frameRate: Float, host: String, port: Int) {
    withContext(Dispatchers.IO) {
        try {
            socket = Socket().apply {
                tcpNoDelay = true
                keepAlive = true
                // Gives up after 5000 ms if the host does not accept.
                connect(InetSocketAddress(host, port), 5000)
                // Zero means reads block with no timeout once connected.
                soTimeout = 0
            }

            inputStream = socket?.getInputStream()
            outputStream = socket?.getOutputStream()

            connected = true

            scope.launch { readLoop() }
            heartbeatJob = scope.launch { heartbeatLoop() }

            sendHandshake(width, height, frameRate)
            readHandshake()
        } catch (e: IOException) {
            Log.e("NetworkClient", "Connection failed", e)
            listener?.onError("Connection failed: ${e.message}")
            disconnect()
        }
    }
}
