/*
 * Tracks one timed attempt on the injected clock: begin sets a deadline 8000 or 15000 ahead and
 * returns a fresh token, and expired accepts only the current token.
 */
package com.dorrafen.guitar.ble

internal class D15BLEAttempt(private val now: () -> Long) {
    private var generation = 0L
    private var deadline: Long? = null
    var automatic = false
        private set
    val active: Boolean get() = deadline != null

    fun begin(automatic: Boolean): Long {
        this.automatic = automatic
        deadline = now() + if (automatic) 8_000L else 15_000L
        return ++generation
    }

    fun expired(token: Long) = token == generation && deadline?.let { now() >= it } == true
    fun finish() {
        // Incrementing invalidates every token issued so far.
        generation++
        deadline = null
        automatic = false
    }
}
