/*
 * Keeps a connected guitar's speaker in a requested state while a mode is active, by sending
 * request frames and matching the replies. Callers report connection, activity, foreground and
 * speaker choice, and each change clears confirmation and calls restart, which sends action 3 or 4
 * and schedules a renewal. tick must be called regularly to resend each second and flag a timeout.
 * receive confirms the pending request when a reply matches it, and all UI status is published
 * through one StateFlow of State.
 */
package com.dorrafen.guitar.midi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SmartSongSpeaker(
    private val send: (ByteArray) -> Unit,
    private val now: () -> Long,
    private val nextSequence: () -> Int,
    private var skipNotice: Boolean = false,
    private val saveSkipNotice: (Boolean) -> Unit = {},
) {
    data class State(
        val connected: Boolean = false,
        val active: Boolean = false,
        val allowsSpeaker: Boolean = false,
        val confirmed: Boolean = false,
        val timedOut: Boolean = false,
        val showsNotice: Boolean = false,
    ) {
        /**
         * Branches are checked in order, so a timeout wins over the unconfirmed texts, and once
         * confirmed only allowsSpeaker picks the text.
         */
        val message: String get() = when {
            timedOut -> "吉他未确认设置，请更新固件或手动调低吉他音量。"
            !confirmed && allowsSpeaker -> "正在恢复吉他声音…"
            !confirmed -> "正在静音吉他…"
            allowsSpeaker -> "已手动开启；吉他与智能谱不同步，同时发声会不一致。"
            else -> "吉他喇叭已静音，退出智能谱后恢复。"
        }
    }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    val skipsNotice get() = skipNotice
    private var current: State
        get() = mutableState.value
        set(value) { mutableState.value = value }
    private var lastResponse = 0L
    private var renewAt = Long.MAX_VALUE
    // Sequence and action of the last frame sent; only a reply matching both confirms it.
    private var pending: Pair<Int, Int>? = null
    private var foreground = true
    private var noticeShownThisSession = false

    fun dismissNotice(doNotShowAgain: Boolean) {
        skipNotice = doNotShowAgain
        saveSkipNotice(doNotShowAgain)
        current = current.copy(showsNotice = false)
    }

    fun showExplanation() {
        if (current.connected && current.active) current = current.copy(showsNotice = true)
    }

    private fun updateNotice() {
        if (!current.connected || !current.active) { current = current.copy(showsNotice = false); return }
        // Shows the notice at most once per activation unless the user opted out; setActive(true)
        // clears the flag.
        if (!noticeShownThisSession && !skipNotice) { noticeShownThisSession = true; current = current.copy(showsNotice = true) }
    }

    fun connection(connected: Boolean) {
        if (connected == current.connected) return
        pending = null
        current = current.copy(connected = connected, confirmed = false, timedOut = false)
        updateNotice()
        restart()
    }

    fun setActive(active: Boolean) {
        if (active == current.active) return
        // Sent before active is cleared, because restart then sends nothing once active is false.
        if (!active && current.connected) transmit(5)
        current = current.copy(active = active, allowsSpeaker = false, confirmed = false, timedOut = false)
        if (active) noticeShownThisSession = false
        updateNotice()
        restart()
    }

    fun setForeground(active: Boolean) {
        if (foreground == active) return
        if (!active && current.connected && current.active) transmit(5)
        foreground = active
        current = current.copy(confirmed = false, timedOut = false)
        restart()
    }

    fun setAllowsSpeaker(allows: Boolean) {
        if (!current.connected || !current.active || allows == current.allowsSpeaker) return
        current = current.copy(allowsSpeaker = allows, confirmed = false, timedOut = false)
        restart()
    }

    private fun restart() {
        renewAt = Long.MAX_VALUE
        if (!current.connected || !current.active || !foreground) return
        // Resetting lastResponse gives each new request a fresh 3 s window before timing out.
        lastResponse = now()
        // action 4 when the guitar speaker is allowed, 3 otherwise
        transmit(if (current.allowsSpeaker) 4 else 3)
        renewAt = now() + 1_000L
    }

    // Repeats the request once a second and flags a timeout after 3 s without an acknowledgement
    fun tick() {
        if (!current.connected || !current.active || !foreground || now() < renewAt) return
        // Example: restart at 0 with no reply; the ticks at 1000, 2000 and 3000 only resend, and
        // at 4000 the gap is greater than 3000, so timedOut is set.
        if (now() - lastResponse > 3_000L) current = current.copy(timedOut = true, confirmed = false)
        transmit(if (current.allowsSpeaker) 4 else 3)
        renewAt = now() + 1_000L
    }

    private fun transmit(action: Int) {
        // Masked to 7 bits, so the sequence wraps from 127 to 0.
        val seq = nextSequence() and 0x7F
        pending = seq to action
        send(D15SpeakerVolumeFrame.request(seq, action))
    }

    fun receive(bytes: ByteArray): Boolean {
        // Unparsed bytes or a status below 3 return false. Any other reply returns true, even when
        // it does not match pending.
        val ack = D15SpeakerVolumeFrame.reply(bytes)?.takeIf { it.status >= 3 } ?: return false
        if (current.connected && pending == ack.sequence to ack.status) {
            pending = null
            lastResponse = now()
            current = current.copy(confirmed = true, timedOut = false)
        }
        return true
    }
}
