/*
 * Runs create on the executor and reports a single Result to complete, unless the returned
 * SynthLoadRequest is cancelled. A thrown exception, the backend's success callback and its
 * failure callback all go through finish. The AtomicBoolean in finish lets only the first of these
 * outcomes through.
 */
package com.dorrafen.guitar.audio

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class SynthBackendLoader(private val executor: Executor) {
    fun load(create: () -> SynthBackend, complete: (Result<SynthBackend>) -> Unit): SynthLoadRequest {
        val request = SynthLoadRequest()
        executor.execute {
            // A request cancelled before the task runs never creates a backend.
            if (request.isCancelled()) return@execute
            var backend: SynthBackend? = null
            val done = AtomicBoolean(false)
            // Reports the outcome once; a failed or cancelled backend is stopped first.
            fun finish(error: Throwable? = null) {
                if (!done.compareAndSet(false, true)) return
                backend?.let { if (error != null || request.isCancelled()) it.stop() }
                if (request.isCancelled()) return
                complete(error?.let { Result.failure(it) } ?: Result.success(requireNotNull(backend)))
            }
            try {
                backend = create()
                backend.start({ finish() }, { finish(IllegalStateException(it)) })
            } catch (error: Exception) {
                finish(error)
            }
        }
        return request
    }
}
