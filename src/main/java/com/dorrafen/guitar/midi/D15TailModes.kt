/*
 * Keeps the phone and guitar tail selection in step with the connected hardware, exposing the
 * result as a StateFlow. With no supported hardware, select applies the phone side, persists and
 * updates state at once. Otherwise it sends a request frame carrying a 7-bit sequence and marks
 * state pending. The request then settles in one of two ways: receive gets a reply echoing that
 * sequence and wire selection, or tick finds the 2000 ms deadline passed and marks it failed. Only
 * one request is outstanding at a time, because select ignores calls while pending.
 */
package com.dorrafen.guitar.midi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class D15TailModes(
    initial: D15TailSelection,
    private val send: (ByteArray) -> Unit,
    private val now: () -> Long,
    private val nextSequence: () -> Int,
    private val applyPhone: (Boolean) -> Unit,
    private val persist: (D15TailSelection) -> Unit,
) {
    private data class Request(
        val desired: D15TailSelection,
        val wire: D15TailSelection,
        val sequence: Int,
        val deadline: Long,
    )

    data class State(
        val modes: D15TailSelection,
        val hardware: Int? = null,
        val pending: Boolean = false,
        val failed: Boolean = false,
        val status: String = "手机选择已记住；吉他设置连接后应用",
    )

    private val mutableState = MutableStateFlow(State(initial))
    val state: StateFlow<State> = mutableState.asStateFlow()

    private var request: Request? = null
    private var failedSelection: D15TailSelection? = null

    init {
        applyPhone(initial.phone)
    }

    fun connection(hardware: Int?) {
        // Only hardware values 3 and 4 count as supported; any other value, such as 5, is treated
        // like a disconnect (null).
        val supported = hardware?.takeIf { it == 3 || it == 4 }
        val current = state.value
        // A repeated report of the same supported value is ignored, so it neither resends nor
        // clears a pending request.
        if (current.hardware == supported) return
        // Dropping the request makes receive ignore any late reply from the previous connection.
        request = null
        failedSelection = null
        mutableState.value = current.copy(
            hardware = supported,
            pending = false,
            failed = false,
            status = if (supported == null) "手机选择已记住；吉他设置连接后应用"
            else "正在应用收尾设置…",
        )
        if (supported != null) retry()
    }

    fun selectPhone(beat: Boolean) {
        // While failed, choosing the current value again still resends it.
        if (beat != state.value.modes.phone || state.value.failed) {
            select(state.value.modes.copy(phone = beat))
        }
    }

    fun selectGuitar(beat: Boolean) {
        // The guitar side can only be chosen on hardware 4.
        if (state.value.hardware != 4) return
        if (beat != state.value.modes.guitar || state.value.failed) {
            select(state.value.modes.copy(guitar = beat))
        }
    }

    fun retry() {
        if (state.value.pending) return
        // This resends the selection that timed out, or the current modes if none failed.
        select(failedSelection ?: state.value.modes)
    }

    private fun select(modes: D15TailSelection) {
        val current = state.value
        if (current.pending) return
        failedSelection = null
        if (current.hardware == null) {
            applyPhone(modes.phone)
            persist(modes)
            mutableState.value = current.copy(
                modes = modes,
                pending = false,
                failed = false,
                status = "手机选择已记住；吉他设置连接后应用",
            )
            return
        }

        // Hardware 3 has no guitar side, so the guitar flag is cleared on the wire while desired
        // keeps it; for example, desired guitar=true, phone=true is sent as flags 2.
        val wire = if (current.hardware == 3) modes.copy(guitar = false) else modes
        // The sequence is masked to 0..127, so 130 becomes 2.
        val next = Request(
            desired = modes,
            wire = wire,
            sequence = nextSequence() and 0x7f,
            // 2 秒内未收到确认则由 tick() 判为失败
            deadline = now() + 2000,
        )
        request = next
        mutableState.value = current.copy(
            pending = true,
            failed = false,
            status = "正在应用收尾设置…",
        )
        send(D15TailFrame.request(wire, next.sequence))
    }

    fun receive(bytes: ByteArray): Boolean {
        // This returns false only when the bytes are not a tail reply; stale or mismatched replies
        // are still consumed.
        val reply = D15TailFrame.reply(bytes) ?: return false
        val pending = request ?: return true
        if (reply.second != pending.sequence || reply.first != pending.wire) return true
        request = null
        failedSelection = null
        applyPhone(pending.desired.phone)
        persist(pending.desired)
        mutableState.value = state.value.copy(
            modes = pending.desired,
            pending = false,
            failed = false,
            status = if (state.value.hardware == 3) "手机收尾设置已生效"
            else "手机与吉他收尾设置已分别生效",
        )
        return true
    }

    fun tick() {
        val pending = request ?: return
        if (now() < pending.deadline) return
        request = null
        // The timed-out choice is kept for retry, while modes keeps the previous selection.
        failedSelection = pending.desired
        mutableState.value = state.value.copy(
            pending = false,
            failed = true,
            status = "未收到独立收尾确认，保留原选择；请重试",
        )
    }
}
