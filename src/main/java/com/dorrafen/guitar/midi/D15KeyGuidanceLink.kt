/*
 * Connects the key guidance sender to a connection. A route exists only when guidance is allowed,
 * the transport is known and the hardware is 4. Each route change resets the capability, the
 * support flag and the sender, then sends a capability query. update sends frames only after
 * received bytes have made the capability report support.
 */
package com.dorrafen.guitar.midi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class D15KeyGuidanceLink(
    private val send: (ByteArray) -> Unit,
    nextSequence: (() -> Int)? = null,
) {
    private val capability = D15LightCapability(nextSequence)
    private var sender = D15KeyGuidanceSender()
    private var route: String? = null
    private val mutableSupported = MutableStateFlow(false)
    val supported: StateFlow<Boolean> = mutableSupported.asStateFlow()

    fun connection(transport: String?, hardware: Int?, allowed: Boolean) {
        val next = if (allowed && transport != null && hardware == 4) transport else null
        // Repeated calls with the same route keep the current session and sequences.
        if (next == route) return
        route = next
        capability.reset()
        mutableSupported.value = false
        sender = D15KeyGuidanceSender()
        next?.let { send(capability.query()) }
    }

    fun receive(bytes: ByteArray) {
        if (route == null) return
        if (capability.receive(bytes)) mutableSupported.value = true
    }

    fun update(active: Boolean, state: D15FollowGuidance, nowMillis: Long) {
        if (route == null || !capability.supported) return
        sender.update(state.hint, active, nowMillis)?.let(send)
        sender.updateContext(active, state, nowMillis)?.let(send)
    }
}
