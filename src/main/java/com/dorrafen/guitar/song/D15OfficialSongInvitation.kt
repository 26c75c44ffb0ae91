/*
 * Decides when to show an import prompt and whether an import was requested, publishing both
 * through state. Each update() call passes current conditions: failing ones hide the prompt, and
 * passing ones launch one delayed job that shows it unless it was already handled. markHandled
 * persists the choice and hides the prompt; chooseImport also sets requestsImport, which
 * takeImportRequest consumes while ready.
 */
package com.dorrafen.guitar.song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class D15OfficialSongInvitation(
    private val handled: () -> Boolean,
    private val persistHandled: () -> Unit,
    private val scope: CoroutineScope,
    private val waitForPresentation: suspend () -> Unit = PresentationDelay(),
) {
    data class State(
        val showsPrompt: Boolean = false,
        val requestsImport: Boolean = false,
        val hasSongs: Boolean = false,
    )

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()

    private var presentation: Job? = null
    /**
     * Remembers the last ready value so chooseImport can refuse while not ready.
     */
    private var guitarReady = false

    fun update(
        ready: Boolean,
        canPresent: Boolean,
        hasSongs: Boolean,
        qualifiedGuitar: Boolean,
    ) {
        guitarReady = ready
        if (!ready || !qualifiedGuitar || !canPresent) {
            presentation?.cancel()
            presentation = null
            // A pending import request survives only a ready update; a not-ready one drops it.
            mutable.value = mutable.value.copy(showsPrompt = false, requestsImport = ready && mutable.value.requestsImport)
            return
        }
        if (handled() || mutable.value.requestsImport) {
            // Declined, imported, or already handled: never ask again.
            return
        }

        mutable.value = mutable.value.copy(hasSongs = hasSongs)
        // The isActive check keeps repeated updates from starting a second job while a delay is
        // still pending.
        if (!mutable.value.showsPrompt &&
            presentation?.isActive != true
        ) {
            presentation = scope.launch {
                waitForPresentation()
                mutable.value = mutable.value.copy(showsPrompt = true)
            }
        }
    }

    fun markHandled() {
        presentation?.cancel()
        presentation = null
        persistHandled()
        mutable.value = mutable.value.copy(showsPrompt = false)
    }

    fun chooseLater() = markHandled()

    fun chooseImport(): Boolean {
        // Accepted only from a visible prompt while the last update reported ready.
        if (!guitarReady || !mutable.value.showsPrompt) return false
        markHandled()
        mutable.value = mutable.value.copy(requestsImport = true)
        return true
    }

    /**
     * Returns true at most once per request, since the flag is cleared on take.
     */
    fun takeImportRequest(ready: Boolean): Boolean =
        if (ready && mutable.value.requestsImport) {
            mutable.value = mutable.value.copy(requestsImport = false)
            true
        } else false
}
