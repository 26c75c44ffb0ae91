/*
 * Decides when to check for a newer app release and when to show an update prompt, exposing the
 * result as an observable state. Lifecycle callers report foreground, main-screen idle, window
 * focus, touch and performance start, and each report re-evaluates whether a prompt may appear. A
 * check fetches the latest release on the io dispatcher, stores it in the state and, if it is
 * newer, keeps it as a pending candidate. Each prompt attempt cancels the previous one, then shows
 * the candidate only if every gate is still open. Automatic checks and prompts are rate-limited by
 * timestamps and version codes held in the preferences.
 */
package com.dorrafen.guitar.update

import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fetch lambda runs on io, nowMillis feeds the interval test, and waitForIdle is the pause an
 * automatic prompt takes before it shows (3 seconds by default).
 */
class D15AppUpdates(
    private val scope: CoroutineScope,
    private val preferences: AppUpdatePreferences,
    private val installedVersion: Long,
    private val fetch: suspend () -> D15AppRelease = { D15AppRelease.fetch() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val waitForIdle: suspend () -> Unit = { delay(3_000) },
) {
    private val mutable = MutableStateFlow(State())
    val state = mutable.asStateFlow()

    private var foreground = false
    private var mainIdle = false
    private var windowFocused = false
    private var touching = false
    // Once set, prompts stay blocked until the app returns to the foreground or a manual check
    // runs.
    private var performed = false

    // Read when the fetch completes, so a manual request made during an automatic check still gets
    // feedback and a prompt.
    private var manualRequest = false
    private var pending: D15AppRelease? = null
    private var pendingManual = false
    private var presentation: Job? = null

    fun setForeground(active: Boolean) {
        // Repeated identical reports return early, so they neither reset touching nor start
        // another automatic check.
        if (active == foreground) return
        foreground = active
        touching = false
        if (active) {
            performed = false
            checkAutomatically()
        } else {
            windowFocused = false
            // Only the visible prompt is cleared; the pending release survives and may be shown
            // after returning.
            mutable.value = state.value.copy(prompt = null)
        }
        schedulePrompt()
    }

    fun setMainIdle(idle: Boolean) {
        if (idle == mainIdle) return
        mainIdle = idle
        if (!idle) mutable.value = state.value.copy(prompt = null)
        schedulePrompt()
    }

    fun setWindowFocused(focused: Boolean) {
        if (focused == windowFocused) return
        windowFocused = focused
        schedulePrompt()
    }

    fun setTouching(active: Boolean) {
        // There is no equality guard, so every touch change restarts the idle wait.
        touching = active
        schedulePrompt()
    }

    // Any interaction cancels the running presentation and starts a fresh wait.
    fun interaction() = schedulePrompt()

    fun performanceStarted() {
        if (performed) return
        performed = true
        mutable.value = state.value.copy(prompt = null)
        schedulePrompt()
    }

    fun checkAutomatically() {
        if (!foreground || state.value.checking) return
        val now = nowMillis()
        val last = preferences.lastAutomaticCheckMillis
        // MIN_VALUE means no check has been made yet; now > last rejects a clock that moved
        // backwards, e.g. last 1000 and now 500 is not due.
        val due = last == Long.MIN_VALUE ||
            (now > last && now - last >= AUTOMATIC_INTERVAL_MS)
        if (!due) return
        // The time is saved before fetching, so a failed check still uses up the interval.
        preferences.lastAutomaticCheckMillis = now
        check(manual = false)
    }

    fun checkManually() {
        performed = false
        // A check is already running, so it is flagged as manual instead of starting a second
        // fetch.
        if (state.value.checking) {
            manualRequest = true
            mutable.value = state.value.copy(feedback = Feedback.CHECKING)
        } else {
            check(manual = true)
        }
    }

    private fun check(manual: Boolean) {
        manualRequest = manual
        pending = null
        presentation?.cancel()
        mutable.value = state.value.copy(
            checking = true,
            prompt = null,
            feedback = if (manual) Feedback.CHECKING else state.value.feedback,
        )
        scope.launch {
            try {
                val latest = withContext(io) { fetch() }
                val newer = latest.versionCode > installedVersion
                // A manual request may have arrived while this check was running.
                val requested = manualRequest
                // This builds a fresh State, so checking becomes false and any prompt is cleared.
                mutable.value = State(
                    latest = latest,
                    feedback = when {
                        !requested -> state.value.feedback
                        newer -> Feedback.AVAILABLE
                        else -> Feedback.CURRENT
                    },
                )
                // With installed 40, latest 42 and highestPrompted 42, an automatic check keeps
                // nothing pending, while a manual one queues 42.
                if (newer && (requested || latest.versionCode > preferences.highestPromptedVersion)) {
                    pending = latest
                    pendingManual = requested
                }
                schedulePrompt()
            } catch (error: CancellationException) {
                mutable.value = state.value.copy(checking = false)
                // Cancellation is rethrown after clearing checking so that the coroutine still
                // ends as cancelled.
                throw error
            } catch (_: Exception) {
                mutable.value = state.value.copy(
                    checking = false,
                    feedback = if (manualRequest) Feedback.FAILED else state.value.feedback,
                )
            }
        }
    }

    private fun schedulePrompt() {
        presentation?.cancel()
        val candidate = pending ?: return
        if (
            !foreground || !mainIdle || !windowFocused || touching ||
            performed || state.value.prompt != null
        ) return
        presentation = scope.launch {
            // Manual checks prompt at once; automatic ones wait for idle first.
            if (!pendingManual) waitForIdle()
            // The gates are checked again after the wait; pending != candidate detects a newer
            // check that started meanwhile.
            if (
                !foreground || !mainIdle || !windowFocused || touching ||
                performed || pending != candidate
            ) return@launch
            pending = null
            // Using max keeps the recorded version from ever decreasing.
            preferences.highestPromptedVersion =
                max(preferences.highestPromptedVersion, candidate.versionCode)
            mutable.value = state.value.copy(prompt = candidate)
        }
    }

    fun dismiss() {
        mutable.value = state.value.copy(prompt = null)
    }

    // Without a visible prompt this does nothing; if opening fails, the prompt stays visible and
    // the feedback reports the failure.
    fun openUpdate(openBrowser: (String) -> Unit) {
        if (state.value.prompt == null) return
        try {
            openBrowser(D15AppRelease.DOWNLOAD_URL)
            dismiss()
        } catch (_: Exception) {
            mutable.value = state.value.copy(feedback = Feedback.OPEN_FAILED)
        }
    }

    data class State(
        val checking: Boolean = false,
        val feedback: Feedback = Feedback.NONE,
        val latest: D15AppRelease? = null,
        val prompt: D15AppRelease? = null,
    )

    enum class Feedback {
        NONE,
        CHECKING,
        CURRENT,
        AVAILABLE,
        FAILED,
        OPEN_FAILED,
    }

    private companion object {
        /**
         * Seven days, which is 604,800,000 ms.
         */
        const val AUTOMATIC_INTERVAL_MS = 7 * 24 * 60 * 60 * 1_000L
    }
}
