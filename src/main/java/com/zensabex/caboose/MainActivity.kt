/*
 * Finds servers with DNS-SD and connects to the chosen one. onCreate creates the NetworkClient and
 * stores it in the application, after disconnecting any client already there, so DisplayActivity
 * can pick it up. startScan registers a fresh ServiceDiscoveryListener on the client, and found
 * servers come back through onServerFound into servers on the UI thread. connectTo sends the real
 * display size and density to connect on the client's scope. The outcome returns through onInfo
 * and onError.
 */
package com.zensabex.caboose

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.AddServerRunnable
import app.display.ClientCallbacks
import app.display.ConnectionResultRunnable
import app.display.MainClickListener
import app.display.NetworkClient
import app.display.ServerInfo
import app.display.ServerListAdapter
import app.display.ServerSelectCallback
import app.display.ServiceDiscoveryListener
import app.display.StatusUpdater
import app.display.VideoConfig
import app.display.VideoFrameHeader
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), ClientCallbacks {

    private lateinit var networkClient: NetworkClient
    lateinit var statusText: TextView
    private lateinit var serverListView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var scanButton: Button
    private lateinit var manualConnectButton: Button

    /**
     * The adapter is given this same list, so clearing it and calling notifyDataSetChanged empties
     * the visible list.
     */
    @JvmField val servers = ArrayList<ServerInfo>()
    lateinit var serverAdapter: ServerListAdapter

    fun startScan() {
        // Each scan starts from an empty list, so a server that has gone away does not linger.
        servers.clear()
        serverAdapter.notifyDataSetChanged()
        statusText.text = getString(R.string.searching)
        progressBar.visibility = View.VISIBLE
        scanButton.isEnabled = false

        // Any earlier discovery is stopped before a new listener is registered on the client.
        networkClient.stopDiscovery()
        val client = networkClient
        // A DisplayActivity that has closed may still hold the listener.
        client.listener = this
        val nsdManager = client.context.getSystemService(Context.NSD_SERVICE) as NsdManager
        client.nsdManager = nsdManager
        val discoveryListener = ServiceDiscoveryListener(client)
        client.discoveryListener = discoveryListener
        // The listener is stored on the client as well as registered, so stopDiscovery on the
        // client can reach it.
        nsdManager.discoverServices("_caboose._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)

        // Posts StatusUpdater(this, 1) 10,000 ms, or 10 s, after the scan starts.
        scanButton.postDelayed(StatusUpdater(this, 1), 10000L)
    }

    /**
     * This screen ignores stream configs and frames; they only matter to DisplayActivity.
     */
    override fun onMessage(message: VideoConfig) {}

    override fun onDisconnected() {
        runOnUiThread(StatusUpdater(this, 0))
    }

    override fun onError(message: String) {
        runOnUiThread(ConnectionResultRunnable(this, message, 0))
    }

    override fun onData(header: VideoFrameHeader, data: ByteArray) {}

    override fun onInfo(info: String) {
        runOnUiThread(ConnectionResultRunnable(this, info, 1))
    }

    override fun onServerFound(name: String, host: String, port: Int) {
        runOnUiThread(AddServerRunnable(this, name, host, port))
    }

    /**
     * The UI only shows progress here; the connection result arrives later through onInfo or
     * onError.
     */
    fun connectTo(server: ServerInfo) {
        statusText.text = getString(R.string.connecting_to, server.name)
        progressBar.visibility = View.VISIBLE

        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        val client = networkClient
        // Taken back from a DisplayActivity that has closed, which also cleared the application's.
        client.listener = this
        (application as CabooseApplication).networkClient = client
        // Values are copied into locals before launch, so the coroutine does not read the server
        // or metrics objects later.
        val host = server.host
        val port = server.port
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        val density = displayMetrics.density
        // connect runs on the client's own scope, so it outlives nothing tied to this method.
        client.scope.launch {
            client.connect(host, port, width, height, density)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        statusText = findViewById(R.id.statusText)
        serverListView = findViewById(R.id.serverListView)
        progressBar = findViewById(R.id.progressBar)
        scanButton = findViewById(R.id.scanButton)
        manualConnectButton = findViewById(R.id.manualConnectButton)

        serverAdapter = ServerListAdapter(servers, ServerSelectCallback(this))
        serverListView.layoutManager = LinearLayoutManager(this)
        serverListView.adapter = serverAdapter

        scanButton.setOnClickListener(MainClickListener(this, 0))
        manualConnectButton.setOnClickListener(MainClickListener(this, 1))

        // The client gets this activity as its context and initial listener.
        networkClient = NetworkClient(this).apply {
            listener = this@MainActivity
        }
        val app = application as CabooseApplication
        // A client left by an earlier MainActivity (e.g. before a rotation) is closed, not leaked.
        app.networkClient?.disconnect()
        app.networkClient = networkClient
        // A scan starts as soon as the screen opens.
        startScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only discovery stops here. The client stays connected because a DisplayActivity may be
        // using it through the application.
        networkClient.stopDiscovery()
    }
}
