package com.dorrafen.guitar.audio

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle of one backend load. cancel() may come from any thread; the loader then skips the
 * request, or stops the backend it produced and never reports it.
 */
class SynthLoadRequest {
    private val cancelled = AtomicBoolean(false)

    fun cancel() = cancelled.set(true)

    fun isCancelled(): Boolean = cancelled.get()
}
