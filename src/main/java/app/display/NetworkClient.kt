/*
 * Keeps one TCP connection to a streaming server. After connect opens the socket on the IO
 * dispatcher, one coroutine reads framed packets and another writes them. Packets in both
 * directions are a 12-byte big-endian header (magic, type, flags, reserved, payload size) followed
 * by the payload. Outgoing packets from sendPacket pass through writeChannel, so only
 * heartbeatLoop writes to the output stream, and it sends a ping whenever the queue stays idle for
 * HEARTBEAT_INTERVAL_MS. Incoming packets are decoded in handleMessage and passed to listener, and
 * disconnect closes the socket and streams and reports onDisconnected once per connection.
 */
package app.display

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

/**
 * Manages the network connection to the video streaming server
 */
class NetworkClient(val context: Context) {
    
    interface ErrorReporter {
        fun onError(message: String)
        fun onInfo(message: String)
        fun onDisconnected()
        fun onData(header: VideoFrameHeader, data: ByteArray)
        fun onMessage(config: VideoConfig)
    }
    
    /**
     * Set by connect and cleared by disconnect, so all three are null while no connection is open.
     */
    var socket: Socket? = null
    var input: InputStream? = null
    var output: OutputStream? = null
    @JvmField var nsdManager: NsdManager? = null
    var discoveryListener: NsdManager.DiscoveryListener? = null
    
    /**
     * Loop condition for both coroutines; disconnect clears it before closing the streams so the
     * loops stop rather than read or write again.
     */
    var connected = false
    /**
     * Tracks only the heartbeat/writer coroutine so disconnect can cancel it; the read loop is not
     * tracked and ends when the socket closes.
     */
    var job: Job? = null
    
    @JvmField var listener: ClientCallbacks? = null

    /**
     * Opens the socket, starts the read and heartbeat loops and sends the handshake, whose ack
     * the read loop reports.
     */
    suspend fun connect(host: String, port: Int, width: Int, height: Int, density: Float) {
        withContext(Dispatchers.IO) {
            try {
                // Only the connect step is limited, to 5000 ms; soTimeout 0 lets reads block until
                // data arrives or the socket is closed.
                socket = Socket().apply {
                    tcpNoDelay = true
                    keepAlive = true
                    connect(InetSocketAddress(host, port), 5000)
                    soTimeout = 0
                }

                input = socket?.getInputStream()
                output = socket?.getOutputStream()

                connected = true

                scope.launch { readLoop() }
                job = scope.launch { heartbeatLoop() }

                sendHandshake(width, height, density)
            } catch (e: IOException) {
                Log.e("NetworkClient", "Connection failed", e)
                listener?.onError("Connection failed: ${e.message}")
                disconnect()
            }
        }
    }

    /**
     * Discovery and the connection are torn down first, then cancelling scope ends any loop still
     * running and writeChannel is closed; the loops cannot be launched again afterwards because
     * scope stays cancelled.
     */
    fun shutdown() {
        stopDiscovery()
        disconnect()
        scope.cancel()
        writeChannel.close()
    }
    
    fun stopDiscovery() {
        discoveryListener?.let {
            try {
                nsdManager?.stopServiceDiscovery(it)
            } catch (e: Exception) {
                Log.e("NetworkClient", "Error stopping discovery", e)
            }
        }
        // Cleared even when stopping threw, so a second call does nothing.
        discoveryListener = null
    }
    
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other loop or the scope; the
     * IO dispatcher suits the blocking socket calls.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Queue between sendPacket and heartbeatLoop; a send suspends only when the buffer is full.
     */
    private val writeChannel = Channel<ByteArray>(Channel.BUFFERED)

    fun disconnect() {
        // This guard makes repeat calls harmless, since the read loop's finally, a write failure
        // and MSG_DISCONNECT can all reach here, and only the first one reports onDisconnected.
        if (!connected) return
        connected = false
        // The writer is stopped before the streams close; closing the socket is what unblocks the
        // read in readLoop.
        job?.cancel()
        job = null
        try {
            input?.close()
            output?.close()
            socket?.close()
        } catch (e: IOException) {
            // errors while closing are ignored
        }
        input = null
        output = null
        socket = null
        listener?.onDisconnected()
    }
    
    suspend fun readLoop() {
        val headBuf = ByteArray(12) // Sized for the 12-byte packet header
        try {
            while (connected) {
                // Read header
                if (!readFully(headBuf)) break
                
                val buffer = ByteBuffer.wrap(headBuf)
                val header = if (buffer.remaining() >= 12) {
                    buffer.order(ByteOrder.BIG_ENDIAN)
                    val magic = buffer.int
                    val type = buffer.get()
                    val flags = buffer.get()
                    val reserved = buffer.short
                    val payloadSize = buffer.int
                    if (magic == PACKET_MAGIC) PacketHeader(magic, type, flags, reserved, payloadSize) else null
                } else {
                    null
                }
                // A header with the wrong magic is dropped and the next 12 bytes are read as a new
                // header.
                if (header == null) continue
                
                // Read payload
                if (header.payloadSize > 8 * 1024 * 1024) continue // Safety limit 8MB
                // A negative size gives an empty payload with no read, e.g. payloadSize -5 yields
                // a 0-byte array.
                val payload = ByteArray(if (header.payloadSize > 0) header.payloadSize else 0)
                if (header.payloadSize > 0 && !readFully(payload)) break
                
                // Handle
                if (header.type == MSG_VIDEO_DATA) {
                    handleMessage(header.type, payload)
                } else {
                    withContext(Dispatchers.Main) {
                        handleMessage(header.type, payload)
                    }
                }
            }
        } catch (e: IOException) {
            // connection lost
        } finally {
            // Runs however the loop ends (end of stream, IOException or connected cleared), so
            // disconnect is always reached on the main thread.
            withContext(Dispatchers.Main) { disconnect() }
        }
    }
    
    /**
     * Loops because read may return fewer bytes than asked; false means end of stream or no input
     * stream, and the buffer may then be only partly filled.
     */
    private fun readFully(buf: ByteArray, len: Int = buf.size): Boolean {
        var n = 0
        while (n < len) {
            val r = input?.read(buf, n, len - n) ?: -1
            if (r == -1) return false
            n += r
        }
        return true
    }
    
    /**
     * deviceName joins manufacturer and model with a space; the JSON text is sent as UTF-8 bytes.
     */
    fun sendHandshake(w: Int, h: Int, density: Float) {
        val json = JSONObject().apply {
            put("protocolVersion", 1)
            put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
            put("screenWidth", w)
            put("screenHeight", h)
            put("screenDensity", density)
            put("supportedCodecs", JSONArray(listOf("h264", "hevc")))
        }
        sendPacket(MSG_HANDSHAKE, json.toString().toByteArray())
    }
    
    fun sendPing() {
        sendPacket(MSG_PING, ByteArray(0))
    }
    
    fun sendPacket(type: Byte, payload: ByteArray) {
        // Same layout readLoop parses, with flags and reserved always zero; a ping becomes a
        // 12-byte packet with size 0, a 100-byte payload a 112-byte packet.
        val buffer = ByteBuffer.allocate(12)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(PACKET_MAGIC)
        buffer.put(type)
        buffer.put(0.toByte())
        buffer.putShort(0.toShort())
        buffer.putInt(payload.size)
        val header = buffer.array()
        val packet = header + payload
        // This only queues the packet, so the caller never waits on the channel. Starting
        // undispatched hands packets to the channel in the order sendPacket was called.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { writeChannel.send(packet) }
    }

    /**
     * Writes the queued packets to the socket in order, and sends a ping when none was queued for
     * HEARTBEAT_INTERVAL_MS. A failed write ends the connection.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private suspend fun heartbeatLoop() {
        try {
            while (connected) {
                // Takes the next queued packet, or null if none arrives within
                // HEARTBEAT_INTERVAL_MS.
                val packet = select<ByteArray?> {
                    writeChannel.onReceive { it }
                    onTimeout(HEARTBEAT_INTERVAL_MS) { null }
                }
                if (packet == null) {
                    // The ping is only queued here and gets written on a later pass of this loop.
                    sendPing()
                } else {
                    // A null output (after disconnect) skips the write; a failed write throws
                    // IOException into the catch below.
                    output?.write(packet)
                    output?.flush()
                }
            }
        } catch (e: IOException) {
            withContext(Dispatchers.Main) { disconnect() }
        }
    }
    
    /**
     * Types without a branch, including a received ping or handshake, fall through the when and
     * are dropped.
     */
    fun handleMessage(type: Byte, payload: ByteArray) {
        when (type) {
            MSG_HANDSHAKE_ACK -> {
                val json = JSONObject(String(payload))
                val accepted = json.getBoolean("accepted")
                json.getInt("protocolVersion") // required field, throws if missing
                val name = json.getString("serverName")
                val reason = json.optString("errorMessage", null)
                
                // Disconnecting first leaves the rejection, not "disconnected", on the screen.
                if (!accepted) {
                    disconnect()
                    listener?.onError("Connection rejected: $reason")
                } else {
                    listener?.onInfo(name)
                }
            }
            
            MSG_VIDEO_CONFIG -> {
                val json = JSONObject(String(payload))
                
                val codec = json.getString("codec")
                val w = json.getInt("width")
                val h = json.getInt("height")
                val rate = json.getInt("frameRate")
                val bitrate = json.getInt("bitrate")
                val interval = json.getInt("keyFrameInterval")
                
                // optString with a null default yields null for an absent field, so missing
                // parameter sets stay null and present ones are Base64-decoded.
                val sps = json.optString("sps", null)?.let { Base64.decode(it, Base64.DEFAULT) }
                val pps = json.optString("pps", null)?.let { Base64.decode(it, Base64.DEFAULT) }
                val vps = json.optString("vps", null)?.let { Base64.decode(it, Base64.DEFAULT) }
                
                val cfg = VideoConfig(codec, w, h, rate, bitrate, interval, sps, pps, vps)
                listener?.onMessage(cfg)
            }
            
            MSG_VIDEO_DATA -> {
                // The frame payload starts with 16 bytes: 8-byte timestamp, 4-byte frame number, 1
                // flag byte and 3 reserved bytes; a 1016-byte payload leaves 1000 bytes of frame
                // data.
                if (payload.size < 16) return
                val bb = ByteBuffer.wrap(payload)
                bb.order(ByteOrder.BIG_ENDIAN)
                val ts = bb.long
                val num = bb.int
                val flags = bb.get()
                val res = ByteArray(3)
                bb.get(res)
                
                val header = VideoFrameHeader(ts, num, flags, res)
                val data = ByteArray(payload.size - 16)
                System.arraycopy(payload, 16, data, 0, data.size)
                
                listener?.onData(header, data)
            }
            
            MSG_DISCONNECT -> {
                // Server-requested close; the read loop then stops on its next check of connected
                // or on the closed socket.
                disconnect()
            }
        }
    }

    companion object {
        // Magic number at the start of every packet header
        const val PACKET_MAGIC = 1128350287

        /**
         * Values of the type byte at offset 4 of every header.
         */
        const val MSG_HANDSHAKE: Byte = 1
        const val MSG_HANDSHAKE_ACK: Byte = 2
        const val MSG_DISCONNECT: Byte = 3
        const val MSG_VIDEO_CONFIG: Byte = 32
        const val MSG_VIDEO_DATA: Byte = 33
        const val MSG_PING: Byte = 34

        // Longest quiet time on the socket before the heartbeat sends a ping
        const val HEARTBEAT_INTERVAL_MS = 3000L
    }
}
