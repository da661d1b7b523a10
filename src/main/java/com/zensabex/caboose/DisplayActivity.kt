/*
 * Shows the remote screen. As the NetworkClient's listener, it turns configs into
 * DecoderStartTasks posted to the UI thread and pushes frames into videoDecoder's queue. Configs
 * are held in lastState and pendingState until a surface exists. The surface callbacks and the
 * paused flag set in onPause and cleared in onResume decide when a decoder may start. onCreate
 * finishes at once when the application holds no client. onDestroy stops the service and the
 * decoder, disconnects, and clears the application's client.
 */
package com.zensabex.caboose

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.display.ClientCallbacks
import app.display.ConnectionToast
import app.display.ControlClickListener
import app.display.DisplayTouchListener
import app.display.FrameData
import app.display.FrameListener
import app.display.NetworkClient
import app.display.ReconnectTask
import app.display.TouchScrollListener
import app.display.VideoConfig
import app.display.VideoDecoder
import app.display.VideoFrameHeader
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.decoder.DecoderStartTask

/**
 * Feeds incoming frames to videoDecoder and applies stream configs. While paused, frames are
 * ignored and configs are only remembered.
 */
class DisplayActivity : AppCompatActivity(), ClientCallbacks, SurfaceHolder.Callback, FrameListener {

    lateinit var surfaceView: SurfaceView
    lateinit var networkClient: NetworkClient
    /**
     * Stopped and cleared in surfaceDestroyed and stopped in onDestroy; onData drops frames while
     * it is null.
     */
    @JvmField var videoDecoder: VideoDecoder? = null

    /**
     * True only between surfaceCreated and surfaceDestroyed; decides whether a config starts a
     * decoder now or waits in pendingState.
     */
    var surfaceReady = false
    /**
     * onData queues frames only while this is true and otherwise pings the server;
     * surfaceDestroyed resets it.
     */
    @JvmField var streaming = false
    /**
     * A config that arrived with no surface; surfaceCreated starts it and clears it, and it takes
     * precedence over lastState.
     */
    var pendingState: VideoConfig? = null

    /**
     * Every config is stored here, even while paused, so onResume and surfaceCreated can restart
     * the decoder.
     */
    var lastState: VideoConfig? = null
    /**
     * Written only by surfaceChanged and 0 until its first call.
     */
    @JvmField var surfaceWidth = 0
    @JvmField var surfaceHeight = 0

    @JvmField var paused = false

    lateinit var controlPanel: View
    lateinit var expandButton: View
    @JvmField var panelExpanded = false
    /**
     * Counts every unpaused frame, decoded or not; the ping schedule in onData runs on it.
     */
    var frameCount = 0L

    /**
     * isFinishing is checked first. When onCreate finished early, it short-circuits before the
     * uninitialised lateinit networkClient is read.
     */
    fun isNetworkReady(): Boolean = !isFinishing && !isDestroyed && networkClient.connected

    override fun onMessage(message: VideoConfig) {
        lastState = message
        if (!paused) {
            if (surfaceReady) {
                // The decoder is started through the UI thread; runOnUiThread runs it at once when
                // already there and posts it otherwise.
                runOnUiThread(DecoderStartTask(this, 2, message))
            } else {
                pendingState = message
            }
        }
    }

    override fun onDisconnected() {
        runOnUiThread(ReconnectTask(this, 2))
    }

    override fun onError(message: String) {
        runOnUiThread(ConnectionToast(this, message, 1))
    }

    override fun onData(header: VideoFrameHeader, data: ByteArray) {
        if (paused) return
        val count = frameCount + 1L
        frameCount = count
        if (streaming) {
            val decoder = videoDecoder ?: return
            val timestamp = header.timestamp
            // Bit 0 of flags marks a key frame; for example, flags 0x03 gives true and 0x02 gives
            // false.
            val isKeyFrame = (header.flags.toInt() and 1) != 0
            if (decoder.running.get()) {
                // The frame gets its own copy, so later writes to data do not reach the queued
                // frame.
                val frame = FrameData(data.copyOf(), timestamp, isKeyFrame)

                val accepted = decoder.frameQueue.offer(frame)
                if (!accepted) {
                    // Queue is full: drop the oldest frame and ask for a key frame now and then
                    decoder.frameQueue.poll()
                    decoder.frameQueue.offer(frame)
                    // The first clause applies on the 30th, 60th and 90th drop, and so on, where
                    // dropped % 30 is 0.
                    val dropped = decoder.framesDropped.incrementAndGet()
                    if (dropped % 30L == 0L) {
                        decoder.skipUntilKeyFrame = true
                        val listener = decoder.listener
                        if (listener != null) {
                            (listener as DisplayActivity).networkClient.sendPing()
                        }
                    }
                }
            }
        } else {
            // No decoder running yet: keep asking the server now and then
            if (count % 30L == 1L) {
                // The counter runs 1, 31, 61 and so on, so the first frame pings at once and then
                // every 30th after it.
                networkClient.sendPing()
            }
        }
    }

    override fun onInfo(info: String) {
        runOnUiThread(ConnectionToast(this, info, 0))
    }

    /**
     * Discovery results are not used on this screen.
     */
    override fun onServerFound(name: String, host: String, port: Int) {
    }

    /**
     * Back never leaves the screen; it only toggles the control panel.
     */
    override fun onBackPressed() {
        // panelExpanded tracks which of the two views is visible; each branch swaps them so
        // exactly one shows.
        if (panelExpanded) {
            controlPanel.visibility = View.GONE
            expandButton.visibility = View.VISIBLE
            panelExpanded = false
        } else {
            expandButton.visibility = View.GONE
            controlPanel.visibility = View.VISIBLE
            panelExpanded = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bar areas, which are hidden just below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The system bars are hidden; a swipe shows them again for a moment.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_display)

        surfaceView = findViewById(R.id.surfaceView)
        surfaceView.holder.addCallback(this)

        val application = application as CabooseApplication
        val networkClient = application.networkClient
        // With no client there is nothing to show. Returning leaves networkClient uninitialised,
        // which onDestroy's isInitialized check covers.
        if (networkClient == null) {
            finish()
            return
        }

        this.networkClient = networkClient
        // From here the client reports configs and frames to this activity instead of
        // MainActivity.
        networkClient.listener = this

        // Check notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The request does not block startup; the service below starts whatever the answer is.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }

        // Start foreground service
        val serviceIntent = Intent(this, ConnectionService::class.java)
        // A foreground-started service must call startForeground soon, and ConnectionService does
        // so in onStartCommand.
        startForegroundService(serviceIntent)

        // Setup control panel
        this.expandButton = findViewById(R.id.expandButton)
        this.controlPanel = findViewById(R.id.controlPanel)
        val minimizeBtn = findViewById<View>(R.id.minimizeButton)
        val disconnectBtn = findViewById<View>(R.id.disconnectButton)
        val collapseBtn = findViewById<View>(R.id.collapseButton)

        // The four buttons share one listener type, told apart by the number passed.
        this.expandButton.setOnClickListener(ControlClickListener(this, 0))
        collapseBtn.setOnClickListener(ControlClickListener(this, 1))
        minimizeBtn.setOnClickListener(ControlClickListener(this, 2))
        disconnectBtn.setOnClickListener(ControlClickListener(this, 3))

        val gestureDetector = GestureDetector(this, TouchScrollListener(this))

        surfaceView.setOnTouchListener(DisplayTouchListener(gestureDetector, this))
    }

    /**
     * Stopping the service also releases its wake lock in ConnectionService.onDestroy;
     * MainActivity.connectTo puts a client back into the application later.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopService(Intent(this, ConnectionService::class.java))
        videoDecoder?.stop()
        if (::networkClient.isInitialized) {
            this.networkClient.disconnect()
        }
        (application as CabooseApplication).networkClient = null
    }

    override fun onPause() {
        super.onPause()
        // onMessage and onData both check this flag, so configs are only stored and frames are
        // dropped until onResume.
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // paused starts false, so the first onResume after onCreate does nothing here.
        if (paused) {
            paused = false
            val client = networkClient
            if (!client.connected) {
                Toast.makeText(this, "Connection lost", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Takes the listener back, since MainActivity.startScan may have claimed it
                // meanwhile.
                client.listener = this
                if (surfaceReady) {
                    val state = lastState
                    if (state != null) {
                        // Restarts from the newest config, if the surface survived the pause.
                        runOnUiThread(DecoderStartTask(this, 2, state))
                    }
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Only recorded here; nothing in this class reacts to a size change.
        surfaceWidth = width
        surfaceHeight = height
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        val pending = pendingState
        if (pending != null) {
            // A config parked while there was no surface wins over lastState.
            runOnUiThread(DecoderStartTask(this, 2, pending))
            pendingState = null
        } else {
            val state = lastState
            // This runs only when the surface is re-created with a known config and no stream
            // running. It pings and posts two ReconnectTasks at 100 ms and 300 ms.
            if (state != null && !streaming) {
                runOnUiThread(DecoderStartTask(this, 2, state))
                networkClient.sendPing()
                surfaceView.postDelayed(ReconnectTask(this, 0), 100L)
                surfaceView.postDelayed(ReconnectTask(this, 1), 300L)
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // The decoder depends on this surface, so it is stopped and dropped. onData falls back to
        // pinging until a new one starts.
        streaming = false
        videoDecoder?.stop()
        videoDecoder = null
    }
}
