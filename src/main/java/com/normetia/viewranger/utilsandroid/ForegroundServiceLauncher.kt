/*
 * Tracks one foreground service class so that only one start is in flight at a time, and so that a
 * stop requested during startup is applied once the service reports it was created. The service is
 * expected to call onServiceCreated and onServiceDestroyed. All four methods synchronize on the
 * launcher, so these flags change together.
 */
package com.normetia.viewranger.utilsandroid

import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class ForegroundServiceLauncher(private val serviceClass: Class<out Service>) {

    var isRunning: Boolean = false
        private set

    private var isStarting: Boolean = false

    private var shouldStop: Boolean = false

    @Synchronized
    fun startService(context: Context, block: Intent.() -> Unit = {}): Boolean {
        shouldStop = false
        // A repeated start returns false without launching, but it still clears shouldStop first,
        // which cancels any stop deferred during startup.
        if (isRunning || isStarting) return false
        isStarting = true
        try {
            Intent(context, serviceClass).also { intent ->
                intent.block()
                ContextCompat.startForegroundService(context, intent)
            }
        } catch (e: Exception) {
            // Resetting isStarting when the launch throws lets a later call try again instead of
            // being refused.
            isStarting = false
            throw e
        }
        return true
    }

    @Synchronized
    fun stopService(context: Context) {
        // A stop requested while the service is still starting is deferred until it is created
        if (isStarting) {
            shouldStop = true
        } else {
            context.stopService(Intent(context, serviceClass))
        }
    }

    @Synchronized
    fun onServiceCreated(service: Service) {
        isStarting = false
        isRunning = true
        if (shouldStop) {
            shouldStop = false
            service.stopSelf()
        }
    }

    @Synchronized
    fun onServiceDestroyed(service: Service) {
        // Clearing both flags lets the next startService launch again.
        isRunning = false
        isStarting = false
    }}
