/*
 * Starts the synth backends behind a song's audio tracks, applies the selected program to each
 * track's channels, and later swaps the guitar or accompaniment source while the note scheduler
 * keeps playing. start must reach ready before updateSources or retrySources act. Each source load
 * carries a serial id, so a result that has been superseded stops its backend instead of being
 * applied. Failures per mix track are kept in one map that sets unavailableTracks, which the
 * scheduler's enabled check reads. onSourceStateChanged reports that map with a status message,
 * and all mutable state is guarded by the instance monitor.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.audio.SynthBackend
import com.dorrafen.guitar.audio.SynthLoadRequest
import java.util.concurrent.atomic.AtomicInteger

internal class SmartSongNotationGraph(
    outputs: Map<SmartSongAudioTrack, SmartSongTrackOutput>,
    private val initialSelection: SmartSongAudioSelection,
    initialFailures: Map<SmartSongMixTrack, String>,
    private val hasGuitar: Boolean,
    private val guitarPitchChannels: List<Int>,
    private val melodyPitchChannels: List<Int>,
    private val load: (String?, (Result<SynthBackend?>) -> Unit) -> SynthLoadRequest,
    isEnabled: (SmartSongAudioTrack) -> Boolean,
    pitch: (SmartSongAudioTrack, Int) -> Int?,
    velocity: (SmartSongAudioTrack, Int) -> Int,
    usesExpression: (SmartSongAudioTrack) -> Boolean,
    now: () -> Long = System::nanoTime,
    automaticWake: Boolean = true,
    private val startBackend: (SynthBackend, (Result<SynthBackend?>) -> Unit) -> SynthLoadRequest = { backend, done ->
        SynthLoadRequest().also { backend.start({ done(Result.success(backend)) }) { done(Result.failure(IllegalStateException(it))) } }
    }
) {
    // The lock is the instance itself, so the @Synchronized stop and every synchronized(lock)
    // block share one monitor.
    private val lock = this
    // One counter serves both parts; each new load takes the next value, so any earlier callback
    // for that part no longer matches requestIds.
    private var serial = 0
    private val outputs = outputs.toMutableMap()
    private val failures = initialFailures.toMutableMap()
    // Keys here and in the maps and set below are parts: true is the guitar, false is the
    // accompaniment. This map holds the last requested source and program, so repeating the same
    // selection skips reloading.
    private val requested = mutableMapOf<Boolean, Pair<String?, Int>>(
        true to (initialSelection.guitarSource to initialSelection.guitarProgram),
        false to (initialSelection.accompanimentSource to initialSelection.melodyProgram)
    )
    private val requestIds = mutableMapOf<Boolean, Int>()
    private val requests = mutableMapOf<Boolean, SynthLoadRequest>()
    // Parts whose last switch left a track without a usable preset; membership forces request to
    // reload even when the selection is unchanged.
    private val switchFailures = mutableSetOf<Boolean>()
    // Backends whose start callback has not run yet; stop leaves these running because their
    // callback stops them once it sees closed.
    private val startingBackends = mutableSetOf<SynthBackend>()
    private val initialRequests = mutableMapOf<SynthBackend, SynthLoadRequest>()
    @Volatile private var closed = false
    @Volatile var ready: Boolean = false
        private set
    @Volatile var unavailableTracks: Set<SmartSongAudioTrack> = emptySet()
        private set
    var onSourceStateChanged: (Map<SmartSongMixTrack, String>, String?) -> Unit = { _, _ -> }

    // The enabled check reads unavailableTracks on every call, so refreshing that set mutes failed
    // tracks without rebuilding the scheduler.
    val scheduler = SmartSongNoteScheduler(
        outputs.mapValues { midi(it.value) },
        { track -> isEnabled(track) && track !in unavailableTracks },
        pitch,
        velocity,
        usesExpression,
        now,
        automaticWake
    )

    // distinct matters because several tracks can share one backend, as the accompaniment load
    // gives melody, drums and metronome the same one.
    private fun backends(): List<SynthBackend> = outputs.values.map { it.backend }.distinct()

    private fun midi(output: SmartSongTrackOutput) =
        SmartSongMidiOutput(output.backend, output.channel, output.pitchChannels)

    private fun refreshUnavailable() {
        unavailableTracks = SmartSongAudioTrack.entries.filter { it.mix in failures }.toSet()
    }

    private fun preset(track: SmartSongAudioTrack, program: Int): SmartSongPresetRequirement =
        smartSongPresetRequirement(track.mix, program, program)

    private fun configure(
        backend: SynthBackend,
        track: SmartSongAudioTrack,
        output: SmartSongTrackOutput,
        program: Int
    ) {
        // The program change goes to the main channel and every pitch channel; channel 0 with
        // pitch channels [1, 2] sends three changes.
        val requirement = preset(track, program)
        (listOf(output.channel) + output.pitchChannels)
            .forEach { backend.programChange(it, requirement.program) }
    }

    fun start(onReady: (Map<SmartSongMixTrack, String>) -> Unit) {
        if (closed) return
        val targets = backends()
        // Counts backends still starting; only the finishStart call that brings it to zero
        // publishes ready.
        val pending = AtomicInteger(targets.size)
        synchronized(lock) { startingBackends.addAll(targets) }
        // With no backends, finishStart skips the counter and reports ready at once with no new
        // failures.
        if (targets.isEmpty()) {
            finishStart(onReady, targets, pending, emptyMap())
            return
        }
        targets.forEach { backend ->
            val request = startBackend(backend) { result ->
                val backendFailures = synchronized(lock) {
                    startingBackends.remove(backend)
                    initialRequests.remove(backend)
                    // stop skipped this backend while it was starting, so the callback stops it
                    // here and returns without calling finishStart.
                    if (closed) {
                        backend.stop()
                        return@startBackend
                    }
                    result.fold(
                        onSuccess = {
                            val tracks = outputs.filterValues { it.backend === backend }
                            buildMap {
                                tracks.forEach { (track, output) ->
                                    val program = if (track == SmartSongAudioTrack.GUITAR)
                                        initialSelection.guitarProgram
                                    else initialSelection.melodyProgram
                                    val presetReq = preset(track, program)
                                    if (backend.hasPreset(presetReq.bank, presetReq.program)) {
                                        configure(backend, track, output, program)
                                    } else {
                                        put(
                                            track.mix,
                                            "所选音源缺少该轨道需要的音色（Program ${presetReq.program}）"
                                        )
                                    }
                                }
                            }
                        },
                        onFailure = { error ->
                            outputs
                                .filterValues { it.backend === backend }
                                .keys
                                .associate { it.mix to (error.message ?: "音源加载失败") }
                        }
                    )
                }
                finishStart(onReady, targets, pending, backendFailures)
            }
            synchronized(lock) {
                // The request is kept only if the start callback has not already run and removed
                // the backend; if stop ran meanwhile, the request is cancelled instead.
                if (closed) request.cancel() else if (backend in startingBackends) initialRequests[backend] = request
            }
        }
    }

    private fun finishStart(
        onReady: (Map<SmartSongMixTrack, String>) -> Unit,
        targets: List<SynthBackend>,
        pending: AtomicInteger,
        backendFailures: Map<SmartSongMixTrack, String>
    ) {
        val snapshot = synchronized(lock) {
            if (closed) return
            failures.putAll(backendFailures)
            // Each backend's failures are merged before this check. With two backends, pending
            // starts at 2: the first call leaves 1 and returns, and the second reaches 0 and
            // publishes.
            if (targets.isNotEmpty() && pending.decrementAndGet() != 0) return
            refreshUnavailable()
            ready = true
            failures.toMap()
        }
        onReady(snapshot)
    }

    fun updateSources(selection: SmartSongAudioSelection) {
        synchronized(lock) {
            if (closed || !ready) return
            // Without a guitar, only the accompaniment part is requested.
            if (hasGuitar) request(true, selection.guitarSource to selection.guitarProgram)
            request(false, selection.accompanimentSource to selection.melodyProgram)
        }
        notifySourceState()
    }

    /** Reloads sources for parts with failures, even when the selection is unchanged. */
    fun retrySources(selection: SmartSongAudioSelection) {
        synchronized(lock) {
            // Marks the part of each failed mix track, guitar for GUITAR and accompaniment for any
            // other, so request bypasses its unchanged-selection check.
            failures.keys.forEach { switchFailures += it == SmartSongMixTrack.GUITAR }
        }
        updateSources(selection)
    }

    private fun request(guitar: Boolean, selection: Pair<String?, Int>) {
        if (requested[guitar] == selection && guitar !in switchFailures) return
        requested[guitar] = selection
        switchFailures -= guitar
        // Cancels the previous in-flight load for this part before starting the new one.
        requests.remove(guitar)?.cancel()
        val id = ++serial
        requestIds[guitar] = id
        requests[guitar] = load(selection.first) { result ->
            val backend = result.getOrNull()
            synchronized(lock) {
                // Only the newest load for this part is applied; older results and results after
                // stop go to the else branch and stop their backend.
                if (!closed && requestIds[guitar] == id) {
                    requestIds.remove(guitar)
                    requests.remove(guitar)
                    // The accompaniment source drives melody, drums and metronome together.
                    val tracks = if (guitar) listOf(SmartSongAudioTrack.GUITAR)
                    else listOf(SmartSongAudioTrack.MELODY, SmartSongAudioTrack.DRUMS, SmartSongAudioTrack.METRONOME)
                    val newOutputs = buildMap {
                        tracks.forEach { track ->
                            val presetReq = preset(track, selection.second)
                            if (backend != null && backend.hasPreset(presetReq.bank, presetReq.program)) {
                                put(
                                    track,
                                    SmartSongTrackOutput(
                                        backend,
                                        track.channel,
                                        when (track) {
                                            SmartSongAudioTrack.GUITAR -> guitarPitchChannels
                                            SmartSongAudioTrack.MELODY -> melodyPitchChannels
                                            else -> emptyList()
                                        }
                                    )
                                )
                            } else {
                                switchFailures += guitar
                                // A failure is recorded only for a track with no working output; a
                                // track that already plays keeps its old output, and
                                // switchFailures notes the partial failure.
                                if (track in unavailableTracks || track !in outputs) {
                                    failures[track.mix] =
                                        result.exceptionOrNull()?.message ?: "所选音源缺少该轨道需要的音色"
                                }
                            }
                        }
                    }
                    // No track accepted this backend, so it is stopped and the current outputs
                    // stay as they were.
                    if (newOutputs.isEmpty()) {
                        backend?.stop()
                    } else {
                        // Taken before putAll, so backends that no track uses any more can be
                        // found and stopped afterwards.
                        val oldBackends = backends()
                        newOutputs.keys.forEach { failures.remove(it.mix) }
                        refreshUnavailable()
                        // The scheduler gets the new outputs, and the program changes for them are
                        // passed as the block to replaceOutputs.
                        scheduler.replaceOutputs(newOutputs.mapValues { midi(it.value) }) {
                            newOutputs.forEach { (track, output) ->
                                configure(requireNotNull(backend), track, output, selection.second)
                            }
                        }
                        outputs.putAll(newOutputs)
                        oldBackends.filter { it !in backends() }.forEach { it.stop() }
                    }
                    refreshUnavailable()
                } else {
                    // Results from a superseded load or after stop are discarded, and their
                    // backend is stopped.
                    backend?.stop()
                }
            }
            // Runs outside the lock, so the listener is called without holding the monitor.
            notifySourceState()
        }
    }

    private fun notifySourceState() {
        val state = synchronized(lock) {
            if (closed) return
            // A pending load takes priority over an earlier switch failure; with neither, the
            // message is null.
            failures.toMap() to when {
                requestIds.isNotEmpty() -> "正在加载新音色，继续播放当前音色…"
                switchFailures.isNotEmpty() -> "部分音色切换失败；已有声部继续使用原音色"
                else -> null
            }
        }
        onSourceStateChanged(state.first, state.second)
    }

    @Synchronized
    fun stop() {
        // Returns at once on a second call.
        if (closed) return
        closed = true
        ready = false
        requests.values.forEach { it.cancel() }
        requests.clear()
        requestIds.clear()
        initialRequests.values.forEach { it.cancel() }
        initialRequests.clear()
        scheduler.close()
        // Backends still starting are left to their start callbacks, which stop them on seeing
        // closed.
        backends().filter { it !in startingBackends }.forEach { it.stop() }
        outputs.clear()
    }
}
