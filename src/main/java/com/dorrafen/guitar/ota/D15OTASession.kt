/*
 * Runs a firmware update for a guitar as a state machine over a caller-supplied transport, and
 * publishes its progress through a StateFlow. start() sends the first request. Each matching reply
 * passed to receive() goes to advance, which checks the reply against the current stage and sends
 * the next request through exchange: QUERY, BEGIN, HEADER, IMAGE, VERIFY, ACTIVATE, then RECONNECT
 * and CONFIRM once the guitar restarts. At most one request is tracked at a time in pending, and
 * tick() must be called periodically to resend it on timeout, enforce the restart deadline and
 * query the new link. Every failure goes through fail, which records a Failure, notifies
 * onFailure, aborts and sets FAILED.
 */
package com.dorrafen.guitar.ota

import com.dorrafen.guitar.identity.D15IdentityProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * send returns false when frames could not be sent; now is a millisecond clock; nextSession is
 * clamped into 1..0x3fff; reconnect is invoked at most once per lost link while in RECONNECT.
 */
class D15OTASession(
    private val send: (List<ByteArray>, String) -> Boolean,
    private val now: () -> Long,
    private val nextSession: () -> Int,
    private val reconnect: () -> Unit,
    private val onFailure: (Failure) -> Unit = {}
) {
    // A different token for the same device marks the new link after the restart; canStart
    // requires a token starting with "ble:".
    data class Connection(val token: String, val device: String, val firmware: D15IdentityProtocol.Firmware)
    // Device, hardware and fromVersion come from the connection captured at start(), and stage is
    // the stage in progress when the failure happened, never FAILED.
    data class Failure(
        val stage: Stage,
        val status: String,
        val device: String?,
        val hardware: Int?,
        val fromVersion: String?,
        val toVersion: String?,
        val command: Int?,
        val code: Int?,
        val rejectedState: Int?
    )

    enum class Stage {
        IDLE, QUERY, BEGIN, HEADER, IMAGE, VERIFY, ACTIVATE, RECONNECT, CONFIRM,
        SUCCESS, FAILED, CANCELLED, ROLLED_BACK
    }

    data class State(
        val stage: Stage = Stage.IDLE,
        val status: String = "检查适用于这把吉他的固件更新",
        val progress: Float = 0f,
        val version: String? = null,
        val receivedBytes: Int = 0,
        val totalBytes: Int = 0,
        val uploadElapsedMs: Long = 0
    ) {
        /**
         * IDLE and the four outcome stages are not busy, so load, discardPackage and start work
         * again after any outcome.
         */
        val busy: Boolean get() = stage in setOf(
            Stage.QUERY, Stage.BEGIN, Stage.HEADER, Stage.IMAGE, Stage.VERIFY,
            Stage.ACTIVATE, Stage.RECONNECT, Stage.CONFIRM
        )
        val waitingForRestart: Boolean get() = stage in setOf(Stage.ACTIVATE, Stage.RECONNECT, Stage.CONFIRM)
        /**
         * Once activation is requested, the update can only end through the restart checks, not
         * through cancel.
         */
        val canCancel: Boolean get() = busy && !waitingForRestart
        val bytesPerSecond: Double get() =
            if (uploadElapsedMs > 0) receivedBytes * 1000.0 / uploadElapsedMs else 0.0
        /**
         * Example: 32000 bytes received in 4000 ms gives 8000 B/s; with 100000 total, 68000 / 8000
         * = 8.5, rounded up to 9 seconds; null until some time has elapsed.
         */
        val estimatedRemainingSeconds: Int? get() = bytesPerSecond
            .takeIf { it > 0 }
            ?.let { (totalBytes - receivedBytes).coerceAtLeast(0) / it }
            ?.let { kotlin.math.ceil(it).toInt() }
    }

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    var firmwarePackage: D15OTAProtocol.Package? = null
        private set
    // The package must match the connected firmware and carry a different version; connection!!
    // cannot be null here because the token check already passed.
    val canStart: Boolean get() = !state.value.busy &&
        connection?.token?.startsWith("ble:") == true &&
        firmwarePackage?.let { it.matches(connection!!.firmware) && it.version != connection!!.firmware.version } == true
    private var connection: Connection? = null
    private var original: Connection? = null
    var lastFailure: Failure? = null
        private set
    // Slot reported as running at QUERY; the image must target originalSlot xor 1, so 0 becomes 1
    // and 1 becomes 0.
    private var originalSlot = 0
    private var session = 1
    // Bytes the guitar has acknowledged for the header or the image, depending on the stage.
    private var offset = 0
    // Number of 64-byte blocks sent per image exchange, taken from the QUERY reply.
    private var window = 1
    private var nextQueryAt = 0L
    // Keeps reconnect() from being called again on every tick until a new link appears.
    private var requestedReconnect = false
    // Zero means unset; VERIFY sets it to 75 s ahead, and beginReconnect falls back to 60 s only
    // if it is still zero.
    private var restartDeadline = 0L
    private var uploadStartedAt: Long? = null
    private var pending: Pending? = null

    // expected is the progress value the reply must report; attempt counts sends, and tick allows
    // three in total.
    private data class Pending(
        val command: Int,
        val token: String,
        val frames: List<ByteArray>,
        val expected: Int?,
        var deadline: Long,
        var attempt: Int = 1
    )

    // Replaces the whole state, so any earlier outcome and progress are cleared.
    fun load(value: D15OTAProtocol.Package?) {
        if (state.value.busy) return
        firmwarePackage = value
        mutable.value = State(
            status = if (value == null) "尚未选择已验证的升级文件" else "升级文件已校验 · ${value.version}",
            version = value?.version
        )
    }

    // Keeps the current stage and status and only clears the version.
    fun discardPackage() {
        if (state.value.busy) return
        firmwarePackage = null
        mutable.value = state.value.copy(version = null)
    }

    // The connection is always stored, but a change only matters while busy. Before the restart,
    // any change fails the update. During the restart wait, a null value or the same device with
    // matching firmware moves to RECONNECT, and the immediate tick either requests a reconnect or
    // checks the new link.
    fun connectionChanged(value: Connection?) {
        val changed = connection != value
        connection = value
        if (!changed || !state.value.busy) return
        pending = null
        if (!state.value.waitingForRestart) {
            fail("升级连接已中断，请重新连接后重试。")
            return
        }
        if (value != null && (value.device != original?.device || firmwarePackage?.matches(value.firmware) != true)) {
            fail("重新连接的吉他与升级前不同。")
            return
        }
        update(Stage.RECONNECT, "正在重新连接并检查新版…")
        nextQueryAt = now()
        tick()
    }

    fun start(): Boolean {
        if (!canStart) return false
        original = connection
        // Example: 0 becomes 1, and 0x5000 becomes 0x3fff; the session is checked on every reply.
        session = nextSession().coerceIn(1, 0x3fff)
        offset = 0
        requestedReconnect = false
        restartDeadline = 0
        uploadStartedAt = null
        mutable.value = State(
            stage = Stage.QUERY,
            status = "正在准备升级…",
            version = firmwarePackage!!.version
        )
        exchange(0x60)
        return true
    }

    private fun update(stage: Stage, status: String) {
        mutable.value = state.value.copy(stage = stage, status = status)
    }

    // Pending is stored before sending, so a reply that arrives during send can still be matched.
    // If sending fails during the restart wait, it is treated as a lost link rather than a
    // failure.
    private fun exchange(
        command: Int,
        payload: ByteArray = byteArrayOf(),
        expected: Int? = null,
        frames: List<ByteArray>? = null
    ) {
        val current = connection ?: run {
            fail("升级连接已中断，请重新连接后重试。")
            return
        }
        val outbound = frames ?: listOf(D15OTAProtocol.frame(command, session, payload))
        pending = Pending(command, current.token, outbound, expected, now() + 5000)
        if (!send(outbound, current.token)) {
            pending = null
            if (state.value.waitingForRestart) beginReconnect() else fail("升级连接已中断，请重新连接后重试。")
        }
    }

    // Returns false only for data that is not update traffic; replies that are stale, from another
    // link or session, or for another command are consumed and ignored.
    fun receive(data: ByteArray, token: String): Boolean {
        if (!D15OTAProtocol.belongs(data)) return false
        val awaiting = pending ?: return true
        val reply = D15OTAProtocol.reply(data) ?: return true
        // A reply echoes the request command with bit 3 set.
        if (awaiting.token != token || connection?.token != token ||
            reply.session != session || reply.command != (awaiting.command or 8)) {
            return true
        }
        if (reply.code != 0) {
            fail("吉他拒绝升级（${reply.code}），请检查升级包。", awaiting.command, reply.code, reply.state)
            return true
        }
        val progress = if (awaiting.command == 0x62) {
            reply.manifestReceived.toLong()
        } else {
            reply.received.toLong()
        }
        // A progress mismatch leaves pending in place, so tick resends the same frames after the 5
        // s deadline.
        if (awaiting.expected != null && progress != awaiting.expected.toLong()) return true
        pending = null
        advance(reply)
        return true
    }

    private fun advance(reply: D15OTAProtocol.Reply) {
        val selectedPackage = firmwarePackage ?: run {
            fail("升级文件不可用。")
            return
        }
        when (state.value.stage) {
            Stage.QUERY -> {
                // The chunk must be 64 because sendHeader and sendImage cut 64-byte blocks.
                if (reply.runningSlot !in 0..1 || !reply.confirmed || reply.chunk != 64) {
                    wrongReply()
                    return
                }
                originalSlot = reply.runningSlot
                window = reply.window
                update(Stage.BEGIN, "正在准备升级…")
                exchange(0x61)
            }
            Stage.BEGIN -> {
                offset = 0
                update(Stage.HEADER, "正在核对升级文件…")
                sendHeader()
            }
            Stage.HEADER -> {
                // Example: a 150-byte header acknowledged to 128 sends one more 22-byte block; at
                // 150, the guitar must report state 2.
                offset = reply.manifestReceived
                when {
                    offset < selectedPackage.header.size -> sendHeader()
                    // The image goes to the slot that is not running.
                    reply.state == 2 &&
                        reply.targetSlot == (originalSlot xor 1) -> {
                        offset = 0
                        uploadStartedAt = now()
                        mutable.value = state.value.copy(totalBytes = selectedPackage.application.size)
                        update(Stage.IMAGE, "正在传送固件…")
                        sendImage()
                    }
                    else -> wrongReply()
                }
            }
            Stage.IMAGE -> {
                if (reply.state != 2) {
                    wrongReply()
                    return
                }
                // Example: a 1000-byte image acknowledged to 256 sets progress to 0.256 and sends
                // the next window from 256.
                offset = reply.received.toInt()
                mutable.value = state.value.copy(
                    progress = offset.toFloat() / selectedPackage.application.size,
                    receivedBytes = offset,
                    uploadElapsedMs = (now() - (uploadStartedAt ?: now())).coerceAtLeast(0)
                )
                if (offset < selectedPackage.application.size) sendImage()
                else {
                    update(Stage.VERIFY, "吉他正在校验固件…")
                    exchange(0x64)
                }
            }
            Stage.VERIFY -> {
                // The guitar must report state 3 and the full image length before activation is
                // requested.
                if (reply.state != 3 ||
                    reply.received.toLong() != selectedPackage.application.size.toLong()) {
                    wrongReply()
                    return
                }
                // The deadline is set before ACTIVATE, so beginReconnect keeps it rather than
                // using its 60 s fallback.
                restartDeadline = now() + 75_000
                update(Stage.ACTIVATE, "正在重启吉他…")
                exchange(0x65)
            }
            Stage.ACTIVATE -> {
                if (reply.state != 4) {
                    wrongReply()
                    return
                }
                beginReconnect()
            }
            // The reply must come from the same device on a new token. If the original version is
            // still running confirmed in the original slot, the result is ROLLED_BACK, which is
            // neither FAILED nor reported to onFailure. An unconfirmed new slot returns to
            // RECONNECT, so the query is repeated about every 500 ms until the restart deadline.
            Stage.CONFIRM -> {
                val current = connection ?: run {
                    beginReconnect()
                    return
                }
                if (current.device != original?.device ||
                    current.token == original?.token) {
                    wrongReply()
                    return
                }
                if (current.firmware.version == original?.firmware?.version) {
                    if (reply.runningSlot == originalSlot && reply.confirmed) {
                        update(Stage.ROLLED_BACK, "新固件启动检查未通过，已恢复原版本 ${current.firmware.version}，可以继续使用。")
                        return
                    }
                    fail("尚未确认新版启动成功，请重新连接检查版本。")
                    return
                }
                if (current.firmware.version !=
                    selectedPackage.version) {
                    fail("尚未确认新版启动成功，请重新连接检查版本。")
                    return
                }
                if (reply.runningSlot == (originalSlot xor 1)) {
                    if (reply.confirmed) {
                        update(Stage.SUCCESS, "升级完成 · ${selectedPackage.version}")
                    } else {
                        update(Stage.RECONNECT, "正在等待新版启动确认…")
                        nextQueryAt = now() + 500
                    }
                } else {
                    wrongReply()
                }
            }
            else -> Unit
        }
    }

    private fun sendHeader() {
        val header = firmwarePackage!!.header
        // Example: header size 150 and offset 128 give end 150, so 22 bytes are sent and 150 is
        // expected.
        val end = minOf(offset + 64, header.size)
        exchange(0x62, D15OTAProtocol.block(offset, header.copyOfRange(offset, end)), end)
    }

    private fun sendImage() {
        val image = firmwarePackage!!.application
        // Example: window 4, offset 0 and a 1000-byte image expect 256, capped at the image size
        // on the last window.
        exchange(
            0x63,
            expected = minOf(offset + window * 64, image.size),
            frames = D15OTAProtocol.uploadFrames(image, offset, window, session)
        )
    }

    private fun beginReconnect() {
        pending = null
        update(Stage.RECONNECT, "正在重新连接并检查新版…")
        nextQueryAt = now()
        // An existing deadline is kept, so repeated reconnects do not extend the restart window.
        if (restartDeadline == 0L) restartDeadline = now() + 60_000
    }

    // Order matters: the elapsed time is refreshed, the restart deadline is checked, pending is
    // retried or given up, and then RECONNECT may query; return@let only leaves the retry block.
    fun tick() {
        if (!state.value.busy) return
        if (state.value.stage == Stage.IMAGE) {
            val started = uploadStartedAt
            if (started != null) {
                mutable.value = state.value.copy(uploadElapsedMs = (now() - started).coerceAtLeast(0))
            }
        }
        if (state.value.waitingForRestart && now() >= restartDeadline) {
            fail("尚未确认新版启动成功，请重新连接检查版本。")
            return
        }
        pending?.let { awaiting ->
            if (now() < awaiting.deadline) return@let
            // Resends go only to the link the request was made on; after the third send, or after
            // the link changes, the request is given up.
            if (awaiting.attempt < 3 && connection?.token == awaiting.token) {
                awaiting.attempt++
                awaiting.deadline = now() + 5000
                if (!send(awaiting.frames, awaiting.token)) {
                    if (state.value.waitingForRestart) beginReconnect() else fail("升级连接已中断，请重新连接后重试。")
                }
                return@let
            }
            if (state.value.waitingForRestart) beginReconnect()
            else fail("吉他回应超时，请重新连接检查当前版本。")
        }
        if (state.value.stage == Stage.RECONNECT && now() >= nextQueryAt) {
            val current = connection
            if (current == null) {
                if (!requestedReconnect) {
                    requestedReconnect = true
                    reconnect()
                }
                return
            }
            // Still on the pre-restart link; wait for a new one.
            if (current.token == original?.token) return
            requestedReconnect = false
            if (current.device != original?.device ||
                firmwarePackage?.matches(current.firmware) != true) {
                fail("重新连接的吉他与升级前不同。")
                return
            }
            // The original version is also accepted, so CONFIRM can detect a rollback.
            if (current.firmware.version !in listOf(firmwarePackage?.version, original?.firmware?.version)) {
                fail("重新连接的固件版本不符合预期。")
                return
            }
            update(Stage.CONFIRM, "正在检查新版启动状态…")
            exchange(0x60)
        }
    }

    // abort runs before the stage changes, so it still sees a busy state when deciding whether to
    // send 0x66.
    fun cancel() {
        if (!state.value.canCancel) return
        abort()
        update(Stage.CANCELLED, "升级已取消，当前程序继续保留")
    }

    private fun wrongReply() {
        fail("吉他返回的升级进度或分区不符合预期。")
    }

    // The command default is evaluated before abort clears pending, so it names the request in
    // flight.
    private fun fail(
        message: String,
        command: Int? = pending?.command,
        code: Int? = null,
        rejectedState: Int? = null
    ) {
        val failure = Failure(
            stage = state.value.stage,
            status = message,
            device = original?.device,
            hardware = original?.firmware?.hardware,
            fromVersion = original?.firmware?.version,
            toVersion = firmwarePackage?.version,
            command = command,
            code = code,
            rejectedState = rejectedState
        )
        lastFailure = failure
        // Exceptions from the listener are swallowed, so abort and the FAILED state still follow.
        runCatching { onFailure(failure) }
        abort()
        update(Stage.FAILED, message)
    }

    private fun abort() {
        pending = null
        val current = connection
        // 0x66 is sent only while busy, before the restart wait, and on the link the update
        // started on; its send result is ignored.
        if (!state.value.waitingForRestart && state.value.busy &&
            current != null && current.token == original?.token) {
            send(listOf(D15OTAProtocol.frame(0x66, session)), current.token)
        }
    }
}
