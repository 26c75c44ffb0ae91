package com.dorrafen.guitar.audio

import java.util.IdentityHashMap
import org.billthefarmer.mididriver.MidiDriver

/**
 * Process-wide owner of the shared Sonivox MidiDriver.
 *
 * Backends register as clients; the driver is started for the first client and
 * stopped when the last one leaves. Messages are only written while the driver
 * is ready.
 */
internal object SharedSonivoxHost {
    /**
     * Keyed by identity, so two owners that are equal but distinct register separately.
     */
    private val clients = IdentityHashMap<Any, () -> Unit>()
    private var driver: MidiDriver? = null
    /**
     * Bumped on every start and on the last release, so a ready callback from a stopped driver is
     * ignored.
     */
    private var generation = 0

    @Volatile
    var ready = false
        private set

    fun acquire(owner: Any, onReady: () -> Unit) {
        var alreadyReady = false
        var driverToStart: MidiDriver? = null
        synchronized(this) {
            // A repeated acquire keeps the first callback and is not called back again.
            if (clients.containsKey(owner)) {
                return
            }
            clients[owner] = onReady
            if (ready) {
                alreadyReady = true
            } else if (driver == null) {
                val token = ++generation
                driverToStart = MidiDriver.getInstance {
                    // The driver's callback can arrive on another thread, so state is re-checked
                    // under the lock.
                    val callbacks = synchronized(this) {
                        if (generation != token || driver == null) return@getInstance
                        ready = true
                        // Includes clients that registered while the driver was starting.
                        clients.values.toList()
                    }
                    callbacks.forEach { callback -> callback() }
                }.also { driver = it }
            }
        }
        // The ready callback and the driver start run outside the lock.
        if (alreadyReady) onReady()
        driverToStart?.start()
    }

    fun release(owner: Any) {
        var driverToStop: MidiDriver? = null
        synchronized(this) {
            clients.remove(owner)
            if (clients.isEmpty()) {
                generation++
                ready = false
                driverToStop = driver
                // Stop runs outside the lock. Once ready is false, send writes nothing more.
                driver = null // A future entry must create a fresh completion token.
            }
        }
        driverToStop?.stop()
    }

    fun send(message: ByteArray) {
        synchronized(this) {
            if (ready) driver?.write(message)
        }
    }
}
