/*
 * Keeps one nullable NetworkClient for the whole process, so any activity can read it.
 */
package com.zensabex.caboose

import android.app.Application
import app.display.NetworkClient

/**
 * Holds the client that MainActivity connects and hands on to DisplayActivity.
 */
class CabooseApplication : Application() {
    var networkClient: NetworkClient? = null
}
