/*
 * A callbackFlow registers a default-network callback when it is collected and unregisters it when
 * the collector goes away, so each collector has its own registration.
 */
package com.example.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reports whether the device has a network: the current state first, then each change.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Covers activeNetworkInfo, which is deprecated.
     */
    @Suppress("DEPRECATION")
    fun isOnline(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Callbacks can report the same state twice in a row, and distinctUntilChanged
                // below drops such repeats.
                trySend(false)
            }
        }
        // Sent before registering so collectors start with a value. A missing active network reads
        // as offline.
        trySend(connectivityManager.activeNetworkInfo?.isConnected == true)
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
