/*
 * Traces MIDI event latency to logcat, and only when DEBUG logging is enabled for the tag.
 * received() stamps an event, queued() marks its handoff, and dispatch() runs the handler with the
 * receipt bound to the current thread. Synth calls made inside that handler are added to the
 * receipt through synthStarted()/synthFinished(), and dispatch() logs one summary line at the end.
 * While tracing is disabled, these calls return null and dispatch() just runs the action.
 */
package com.dorrafen.guitar.audio

import android.util.Log
import java.util.concurrent.atomic.AtomicLong

internal object D15PerformanceTrace {
    const val TAG = "D15Latency"
    /**
     * This is read once when the object is first initialized, so a later change to the log level
     * has no effect.
     */
    val enabled: Boolean = Log.isLoggable(TAG, Log.DEBUG)

    class Receipt internal constructor(
        val id: Long,
        val transport: String,
        val receivedNanos: Long,
    ) {
        // It defaults to the receive time, so callback_work_us reads 0 when queued() is never
        // called.
        var queuedNanos = receivedNanos
        var synthCalls = 0
        var synthNanos = 0L
        // 0 means no synth call has been recorded yet; dispatch() then logs -1.
        var firstSynthNanos = 0L
        var lastBackend = "none"
    }

    internal class SynthCall internal constructor(
        val receipt: Receipt?,
        val backend: String,
        val startedNanos: Long,
    )

    private val sequence = AtomicLong()
    /**
     * Only synth calls on the same thread during dispatch() are attributed to its receipt.
     */
    private val current = ThreadLocal<Receipt?>()

    fun received(transport: String): Receipt? =
        if (enabled) Receipt(sequence.incrementAndGet(), transport, System.nanoTime()) else null

    fun queued(receipt: Receipt?) {
        receipt?.queuedNanos = System.nanoTime()
    }

    fun dispatch(receipt: Receipt?, action: () -> Unit) {
        if (receipt == null) {
            action()
            return
        }
        // Restoring the previous receipt in finally keeps nested dispatches attributed correctly.
        val previous = current.get()
        val started = System.nanoTime()
        current.set(receipt)
        try {
            action()
        } finally {
            val finished = System.nanoTime()
            current.set(previous)
            // Example: received 1,000,000 ns, queued 1,200,000, started 3,000,000 and finished
            // 3,500,000 gives callback_work_us=200, queue_us=1800 and dispatch_us=500.
            val firstSynth = receipt.firstSynthNanos.takeIf { it != 0L }
            Log.d(
                TAG,
                "midi id=${receipt.id} transport=${receipt.transport} " +
                    "callback_ns=${receipt.receivedNanos} callback_work_us=${(receipt.queuedNanos - receipt.receivedNanos) / 1_000} " +
                    "queue_us=${(started - receipt.queuedNanos) / 1_000} dispatch_us=${(finished - started) / 1_000} " +
                    "first_synth_us=${firstSynth?.let { (it - started) / 1_000 } ?: -1} " +
                    "synth_calls=${receipt.synthCalls} synth_us=${receipt.synthNanos / 1_000} " +
                    "last_backend=${receipt.lastBackend}",
            )
        }
    }

    /**
     * The receipt is captured when the call starts, not when it finishes.
     */
    fun synthStarted(backend: String): SynthCall? =
        if (enabled) SynthCall(current.get(), backend, System.nanoTime()) else null

    fun synthFinished(call: SynthCall?) {
        val call = call ?: return
        val elapsed = System.nanoTime() - call.startedNanos
        val receipt = call.receipt
        if (receipt != null) {
            // The first finished call's start time becomes the first_synth reference.
            if (receipt.synthCalls == 0) receipt.firstSynthNanos = call.startedNanos
            receipt.synthCalls += 1
            receipt.synthNanos += elapsed
            receipt.lastBackend = call.backend
        } else {
            // A synth call with no dispatch receipt on its thread gets its own log line.
            Log.d(
                TAG,
                "synth origin=scheduled_or_other backend=${call.backend} start_ns=${call.startedNanos} call_us=${elapsed / 1_000}",
            )
        }
    }
}
