/*
 * Keeps a device's settings in sync over a request/reply byte channel, allowing only one
 * outstanding request at a time. Callers report connection and visibility, push user changes
 * through edit, save and previewWelcome, feed incoming bytes to receive, and call tick
 * periodically to drive timeouts, debounced previews, autosave and polling. Edits only set flags
 * and deadlines. pump turns them into at most one request, with preview before save before play,
 * and receive frees the slot and calls pump again, so queued work drains one reply at a time. A
 * revision counter lets replies to older edits update readiness without overwriting newer local
 * values.
 */
package com.dorrafen.guitar.midi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * encode receives values, action, masked sequence and an options flag. decode returns null for
 * bytes it does not recognise as a reply. persistentChange decides whether an edit marks the state
 * dirty, and by default any inequality does.
 */
class D15DeviceSettingsSession<V>(
    initial: V,
    private val title: String,
    private val send: (ByteArray) -> Unit,
    private val now: () -> Long,
    private val nextSequence: () -> Int,
    private val encode: (V, Int, Int, Boolean) -> ByteArray,
    private val decode: (ByteArray) -> Reply<V>?,
    private val debounceMillis: Long,
    private val autosaveMillis: Long? = null,
    private val polls: Boolean = false,
    private val persistentChange: (V, V) -> Boolean = { old, value -> old != value },
) {
    data class Reply<V>(
        val sequence: Int,
        val status: Int,
        val values: V,
        val supportsOptions: Boolean = false,
    )

    // revision captures the edit counter at send time, so receive can tell whether the user
    // changed values while the request was in flight.
    private data class Request<V>(
        val sequence: Int,
        val action: Int,
        val revision: Int,
        val values: V,
        val deadline: Long,
        val background: Boolean,
    )

    data class State<V>(
        val values: V,
        val connected: Boolean = false,
        val ready: Boolean = false,
        val busy: Boolean = false,
        val saving: Boolean = false,
        val dirty: Boolean = false,
        val supportsOptions: Boolean = false,
        val status: String = "请连接新版吉他",
    )

    private val mutableState = MutableStateFlow(State(initial))
    val state: StateFlow<State<V>> = mutableState.asStateFlow()

    // Non-null while a request is outstanding. transmit refuses to send another until receive or
    // fail clears it.
    private var pending: Request<V>? = null
    private var revision = 0
    private var needsPreview = false
    private var needsSave = false
    private var needsPlay = false
    // Long.MAX_VALUE means nothing is scheduled, so the now() >= checks in pump and tick never
    // fire.
    private var previewAt = Long.MAX_VALUE
    private var autosaveAt = Long.MAX_VALUE
    private var pollAt = Long.MAX_VALUE
    private var visible = false

    // Reads and polls are skipped while this is true, so a device reply cannot replace edits that
    // are in flight or queued.
    private val editing: Boolean
        get() = pending != null || needsPreview || needsSave || needsPlay

    // Both connecting and disconnecting reset readiness, so edits are refused until a fresh read
    // reply arrives. Bumping revision also marks any values captured earlier as stale.
    fun connection(connected: Boolean) {
        if (mutableState.value.connected == connected) return
        revision += 1
        clearPending()
        mutableState.value = mutableState.value.copy(
            connected = connected,
            ready = false,
            busy = false,
            saving = false,
            dirty = false,
            supportsOptions = false,
            status = if (connected) "读取后可调节" else "连接已断开",
        )
        if (connected && visible) read()
    }

    fun setVisible(value: Boolean) {
        if (value == visible) return
        visible = value
        if (value) read()
    }

    // When autosave is on and the state is ready and dirty, the read is skipped so unsaved values
    // are not replaced. Without autosave, a read goes through even when dirty.
    fun read() {
        if (
            mutableState.value.connected &&
            !editing &&
            (autosaveMillis == null || !mutableState.value.ready || !mutableState.value.dirty)
        ) {
            transmit(0)
        }
    }

    // Example: with debounceMillis 150, an edit at 1000 schedules the preview for 1150. Another
    // edit at 1100 moves it to 1250, drops any queued save or play, and restarts the autosave
    // timer. Once dirty is set, it stays set until a save reply says otherwise.
    fun edit(value: V): Boolean {
        if (
            !mutableState.value.connected ||
            !mutableState.value.ready ||
            (autosaveMillis == null && mutableState.value.saving) ||
            value == mutableState.value.values
        ) {
            return false
        }
        revision += 1
        mutableState.value = mutableState.value.copy(
            values = value,
            dirty = mutableState.value.dirty || persistentChange(mutableState.value.values, value),
            status = "正在调节…",
        )
        needsPreview = true
        needsSave = false
        needsPlay = false
        previewAt = now() + debounceMillis
        autosaveAt = autosaveMillis?.let { now() + it } ?: Long.MAX_VALUE
        return true
    }

    fun save() {
        if (!mutableState.value.connected || !mutableState.value.ready || mutableState.value.saving) return
        // Dropping the preview loses nothing, because the save request carries the current values.
        needsPreview = false
        previewAt = Long.MAX_VALUE
        autosaveAt = Long.MAX_VALUE
        needsSave = true
        mutableState.value = mutableState.value.copy(saving = true, status = "正在保存…")
        pump()
    }

    fun previewWelcome() {
        if (!mutableState.value.connected || !mutableState.value.ready || pending?.action == 3) return
        autosaveAt = Long.MAX_VALUE
        // When the state is dirty, the save is queued too, and pump's order sends it before the
        // play.
        if (mutableState.value.dirty) needsSave = true
        needsPlay = true
        mutableState.value = mutableState.value.copy(status = "设置生效后立即预览…")
        pump()
    }

    fun tick() {
        if (!mutableState.value.connected) return
        val active = pending
        // A timed-out request fails the session before autosave or queued work is considered.
        if (active != null && now() >= active.deadline) {
            fail("未收到${title}设置回应，请检查连接或更新固件。")
            return
        }
        if (now() >= autosaveAt) {
            autosaveAt = Long.MAX_VALUE
            needsSave = true
        }
        pump()
        // pollAt is set 2000 ms after each transmit, so background reads happen at most that often
        // and only while idle.
        if (visible && polls && mutableState.value.ready && !editing && now() >= pollAt) {
            transmit(0, background = true)
        }
    }

    private fun pump() {
        if (!mutableState.value.connected || !mutableState.value.ready || pending != null) return
        when {
            needsPreview -> {
                // While a preview is waiting for its debounce, this return also holds back any
                // queued save or play.
                if (now() < previewAt) return
                needsPreview = false
                previewAt = Long.MAX_VALUE
                transmit(1)
            }
            needsSave -> {
                needsSave = false
                transmit(2)
            }
            needsPlay -> {
                needsPlay = false
                transmit(3)
            }
        }
    }

    // Actions: 0 read, 1 apply preview, 2 save, 3 play welcome preview.
    private fun transmit(action: Int, background: Boolean = false) {
        // The sequence is masked to 0..127, so 130 becomes 2. This is what receive matches
        // against.
        if (!mutableState.value.connected || pending != null) return
        val timeout = 2_000L
        val request = Request(
            sequence = nextSequence() and 0x7F,
            action = action,
            revision = revision,
            values = mutableState.value.values,
            deadline = now() + timeout,
            background = background,
        )
        pending = request
        pollAt = now() + timeout
        mutableState.value = mutableState.value.copy(
            busy = true,
            saving = action == 2 || needsSave,
            status = when {
                action == 0 && !mutableState.value.ready -> "正在读取${title}设置…"
                action == 2 -> "正在保存…"
                else -> mutableState.value.status
            },
        )
        send(encode(
            request.values,
            action,
            request.sequence,
            action != 0 && mutableState.value.supportsOptions,
        ))
    }

    // Returns false only for bytes decode rejects. Replies with no pending request, after
    // disconnect or with a mismatched sequence are consumed and ignored.
    fun receive(bytes: ByteArray): Boolean {
        val reply = decode(bytes) ?: return false
        val active = pending ?: return true
        if (!mutableState.value.connected || active.sequence != reply.sequence) return true
        pending = null
        val valid = when (active.action) {
            2 -> reply.status in 1..2
            3 -> reply.status == 0 || reply.status == 3
            else -> reply.status == 0
        }
        // Every action except a read must echo exactly the values that were sent.
        if (!valid || (active.action != 0 && active.values != reply.values)) {
            fail("设备返回的${title}设置不一致。")
            return true
        }
        // Readiness and supportsOptions are applied even when the reply belongs to an older
        // revision.
        mutableState.value = mutableState.value.copy(
            ready = true,
            busy = false,
            saving = needsSave,
            supportsOptions = reply.supportsOptions,
        )
        // If the user edited after this request went out, local values, dirty and status are kept,
        // and the queued preview will send the newer values.
        if (active.revision == revision) {
            mutableState.value = mutableState.value.copy(
                values = reply.values,
                dirty = when (active.action) {
                    // Status 1 clears dirty. Status 2 is accepted but keeps dirty set.
                    2 -> reply.status == 2
                    else -> mutableState.value.dirty
                },
                status = when (active.action) {
                    0 -> if (active.background) {
                        // Background polls leave the current status text alone.
                        mutableState.value.status
                    } else if (mutableState.value.dirty) {
                        "已读取当前设置；请保存以确认重启后保留"
                    } else {
                        autosaveMillis?.let { "设置来自吉他；调节后自动保存" }
                            ?: "设置来自吉他；调节后点保存"
                    }
                    1 -> autosaveMillis?.let { "已生效，等待自动保存" } ?: "已生效；修改后点保存"
                    2 -> if (reply.status == 1) {
                        "已保存到吉他，重启仍保留"
                    } else {
                        "已生效，但保存失败，请重试"
                    }
                    else -> if (reply.status == 3) {
                        "吉他仍运行旧版预览逻辑，请更新固件后重试"
                    } else {
                        "正在预览开机效果"
                    }
                },
            )
        }
        // Sends the next queued request, if any, now that the slot is free.
        pump()
        return true
    }

    // Clearing ready blocks edits and pump until a read succeeds. Values and dirty are kept.
    private fun fail(message: String) {
        clearPending()
        mutableState.value = mutableState.value.copy(
            ready = false,
            busy = false,
            saving = false,
            status = "$message 改动可能尚未保存，请重新读取核对。",
        )
    }

    // Drops all queued work and deadlines, but leaves revision and the published state untouched.
    private fun clearPending() {
        pending = null
        needsPreview = false
        needsSave = false
        needsPlay = false
        previewAt = Long.MAX_VALUE
        autosaveAt = Long.MAX_VALUE
        pollAt = Long.MAX_VALUE
    }
}
