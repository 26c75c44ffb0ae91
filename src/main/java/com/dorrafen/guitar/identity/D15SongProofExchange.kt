/*
 * Waits for one song proof response on one transport and reports it once through complete. receive
 * filters and assembles frames, tick enforces the connection check and deadline between frames,
 * and finish lets only the first result through.
 */
package com.dorrafen.guitar.identity

import java.util.concurrent.CancellationException

internal class D15SongProofExchange(
    val request: Int,
    private val transport: String,
    private val deadline: Long,
    private val uptime: () -> Long,
    private val isCurrent: () -> Boolean,
    private val complete: (Result<ByteArray>) -> Unit,
) {
    // Collects the 386-byte song proof response sent as command 90 frames
    private val assembler = D15IdentityProtocol.Assembler(90, request, 386)
    /**
     * Set by finish; once true, receive, tick and cancel have no further effect.
     */
    private var finished = false

    fun receive(bytes: ByteArray, source: String) {
        if (finished || source != transport) return
        try {
            val frame = D15IdentityProtocol.decode(bytes)
            // Frames for another request or command are dropped silently rather than failing the
            // exchange.
            if (frame.request != request || frame.command != 90) return
            if (!isCurrent()) throw IllegalArgumentException("吉他连接已变化，请重新验证")
            if (uptime() >= deadline) throw IllegalArgumentException("吉他下载验证超时，请重试")
            // Null means more frames are still needed; decode or assembly exceptions fail the
            // exchange via the catch below.
            val assembled = assembler.append(frame) ?: return
            // The response starts with the status bytes 0x00 0x07, followed by the proof
            require(
                assembled.size == 386
                    && assembled[0].toInt() == 0
                    && assembled[1].toInt() == 0x07,
            ) { "吉他下载验证回应无效" }
            // Drops the two status bytes, so a 386-byte response yields a 384-byte proof.
            finish(Result.success(assembled.copyOfRange(2, assembled.size)))
        } catch (error: Exception) {
            finish(Result.failure(error))
        }
    }

    fun tick() {
        if (finished) return
        // A changed connection cancels even after the deadline, because it is checked first.
        if (!isCurrent()) cancel()
        else if (uptime() >= deadline) {
            finish(Result.failure(IllegalStateException("吉他下载验证超时，请重试")))
        }
    }

    fun cancel() {
        finish(Result.failure(CancellationException("吉他连接变化或下载已取消")))
    }

    private fun finish(result: Result<ByteArray>) {
        if (finished) return
        finished = true
        complete(result)
    }
}
