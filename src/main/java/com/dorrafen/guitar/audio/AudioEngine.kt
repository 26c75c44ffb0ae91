/*
 * Plays guitar notes through a swappable synth backend. setSource and requestBackend load a
 * SoundFont in the background, and the result is installed under the engine lock only if its load
 * generation is still current and the engine is running; held voices are replayed onto it before
 * the old backend stops. Each song phrase runs as one coroutine that paces steps from a fixed
 * start time and turns strum or pick patterns into per-string notes, while playbackGeneration
 * makes stale jobs play nothing. GuitarVoiceLedger holds the voices and a tail worker releases
 * them on schedule. start must come first, since playback returns early without a ready backend.
 */
package com.dorrafen.guitar.audio

import android.content.Context
import android.util.Log

import com.dorrafen.guitar.midi.ChordBank
import com.dorrafen.guitar.midi.ChordNotes
import com.dorrafen.guitar.midi.HardwarePlayStyle
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.midi.PickPatterns
import com.dorrafen.guitar.song.SongBar
import com.dorrafen.guitar.song.accompaniment.SmartSongGuitarExpression
import com.dorrafen.guitar.song.accompaniment.SmartSongGuitarExpressionMode
import com.dorrafen.guitar.song.accompaniment.SmartSongGuitarPitchCorrection

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The target time is start + step × interval, with a negative step or interval clamped to 0, and
 * the result is never negative. Example: start 1_000, step 3, interval 250_000_000 and now
 * 500_000_000 give a target of 750_001_000 and return 250_001_000. A late caller gets 0 and fires
 * at once; no step is skipped.
 */
fun songPlaybackRemainingDelayNanos(
    sequenceStartNanos: Long,
    stepIndex: Int,
    stepIntervalNanos: Long,
    nowNanos: Long
): Long {
    val targetNanos = sequenceStartNanos + stepIndex.coerceAtLeast(0) * stepIntervalNanos.coerceAtLeast(0L)
    return (targetNanos - nowNanos).coerceAtLeast(0L)
}

/**
 * Plays notes through the active backend and keeps the old backend playing
 * while a new source loads.
 */
class AudioEngine(private val context: Context) {

    companion object {
        private const val TAG = "AudioEngine"
        /**
         * Every program, control and note message goes out on MIDI channel 0.
         */
        private const val CHANNEL = 0
    }

    /**
     * Text shown while a source loads or fails. It is null when idle, cleared on a successful
     * install and by stop.
     */
    private val _soundFontSwitchStatus = MutableStateFlow<String?>(null)
    val soundFontSwitchStatus: StateFlow<String?> = _soundFontSwitchStatus.asStateFlow()

    /**
     * Null before the first install and after stop. Volatile so that ready can read it without
     * taking the lock.
     */
    @Volatile private var backend: SynthBackend? = null
    /**
     * Gates requestBackend and makes load results that arrive after stop get discarded.
     */
    @Volatile private var shouldBeRunning = false
    @Volatile private var guitarPitchCorrection = 0
    @Volatile private var guitarExpression = SmartSongGuitarExpressionMode.ORIGINAL
    @Volatile private var expressionContext = SmartSongGuitarExpression.Context(emptyList())
    /**
     * Advanced by each request and by stop. A load callback compares it with the id it captured,
     * so only the newest request installs.
     */
    private var loadGeneration = 0
    /**
     * Non-null while a load is pending; setSource uses it to skip a duplicate selection.
     */
    private var loadRequest: SynthLoadRequest? = null
    @Volatile private var currentSourceKey = SoundFonts.DEFAULT_KEY
    private var currentProgram = SoundFonts.defaultProgram(SoundFonts.DEFAULT_KEY)
    /**
     * The source and program actually installed, compared by setSource; stop clears it.
     */
    private var loadedSelection: Pair<String, Int>? = null
    /**
     * Kept in 0..1 and sent as CC 7 scaled to 0..127, both on install and in setSmartSongVolume.
     */
    private var currentSmartSongVolume = 1f
    private val voices = GuitarVoiceLedger()

    private val scope = CoroutineScope(Dispatchers.Default)
    private var tailJob: Job? = null
    private var playbackJob: Job? = null
    /**
     * Bumped whenever a phrase starts or notes are stopped. playSongString and finishSongPhrase
     * ignore calls carrying an older value, so a cancelled job's last steps stay silent.
     */
    private var playbackGeneration = 0L
    private var beatTail = false
    /**
     * Capo-shifted notes read again at every step, so a non-restarting tap swaps the chord without
     * resetting the pattern position.
     */
    @Volatile private var smartSongStringNotes: List<Int?> = emptyList()
    /**
     * Set by playSmartSongChord and cleared by releaseSmartSongChord; checked at the half-pattern
     * boundary.
     */
    @Volatile private var isSmartSongChordHeld = false

    val ready: Boolean get() = backend?.ready == true
    /**
     * Set only when a load fails with no ready backend to fall back on; cleared on a successful
     * install.
     */
    @Volatile var sourceUnavailableReason: String? = null
        private set

    /**
     * The clamped value is applied in prepareVoicing, playStrumStep and playPickStep to every
     * later note.
     */
    fun setSmartSongGuitarPitchCorrection(semitones: Int) {
        guitarPitchCorrection = SmartSongGuitarPitchCorrection.clamp(semitones)
        Log.d(TAG, "custom guitar pitch correction=$guitarPitchCorrection")
    }

    /**
     * Any mode other than ORIGINAL takes its velocities from expressionContext.
     */
    fun setSmartSongGuitarExpression(mode: SmartSongGuitarExpressionMode) {
        guitarExpression = mode
    }

    /** Supplies the song bars used for expression velocities. */
    fun setSmartSongExpressionBars(bars: List<SongBar>) {
        expressionContext = SmartSongGuitarExpression.Context(bars)
    }

    /** Never edits timing; keeps [original] in the original mode. */
    private fun expressionVelocity(
        original: Int, beat: Double?, string: Int, strum: Boolean, upstroke: Boolean,
    ): Int = if (guitarExpression == SmartSongGuitarExpressionMode.ORIGINAL) original
    else expressionContext.customVelocity(original, beat, string, strum, upstroke)

    /**
     * Read when voicings are prepared and when each song string is played.
     */
    @Synchronized fun setPhoneBeatTail(enabled: Boolean) { beatTail = enabled }

    /**
     * Playback methods return early without a ready backend, so this must run before anything can
     * sound.
     */
    @Synchronized fun start() {
        shouldBeRunning = true
        // A previous background load may have been cancelled by stop(); resume it.
        if (backend == null && loadRequest == null) requestBackend()
    }

    @Synchronized fun stop() {
        shouldBeRunning = false
        // A load callback already waiting for this lock now sees a mismatch and stops its backend
        // instead of installing it.
        loadGeneration += 1
        loadRequest?.cancel()
        loadRequest = null
        playbackJob?.cancel()
        playbackJob = null
        // Notes are silenced through the ledger while backend is still set; only after that is the
        // backend stopped and cleared.
        stopAllNotes()
        backend?.stop()
        backend = null
        loadedSelection = null
        _soundFontSwitchStatus.value = null
        Log.d(TAG, "AudioEngine stopped")
    }

    /**
     * Switches sample source and General MIDI program together.
     */
    @Synchronized fun setSource(key: String, program: Int = currentProgram) {
        // Out-of-range programs are clamped, e.g. 130 becomes 127.
        val selection = key to program.coerceIn(0, 127)
        // A selection equal to the current one is skipped when it is already loading or loaded.
        // While stopped, only the selection is stored, and start loads it later.
        if (selection == currentSourceKey to currentProgram &&
            (loadRequest != null || selection == loadedSelection)
        ) return
        currentSourceKey = selection.first
        currentProgram = selection.second
        // A new request cancels the pending one. Requests are never queued.
        if (shouldBeRunning) requestBackend()
    }

    /**
     * Callers hold the engine lock. The pending request is cancelled and a fresh id captured. The
     * callback may run on another thread, so it takes the same lock, and the old backend keeps
     * playing until the swap.
     */
    private fun requestBackend() {
        loadRequest?.cancel()
        val requestId = ++loadGeneration
        val sourceKey = currentSourceKey
        val selection = sourceKey to currentProgram
        // The message differs by whether a ready backend keeps playing during the load.
        _soundFontSwitchStatus.value = if (backend?.ready == true) {
            "正在加载吉他音色，继续播放当前音色…"
        } else {
            "正在加载吉他音色…"
        }
        loadRequest = SoundFontBackendLoader.load(context, sourceKey) { result ->
            synchronized(this) {
                val loaded = result.getOrNull()
                // Results from a superseded request or after stop are stopped and dropped, leaving
                // loadRequest to the newer request.
                if (loadGeneration != requestId || !shouldBeRunning) {
                    loaded?.stop(); return@synchronized
                }
                loadRequest = null
                // The exception's message wins. Otherwise a loaded source lacking hasPreset(0,
                // program) is an error. A failure with no message also ends here, because loaded
                // is then null.
                val error = result.exceptionOrNull()?.message
                    ?: if (loaded?.hasPreset(0, selection.second) == true) null
                    else "所选音源缺少当前吉他音色"
                if (error != null) {
                    loaded?.stop()
                    // A ready old backend stays in use and only the status changes; without one,
                    // the reason is recorded for the UI.
                    if (backend?.ready == true) {
                        _soundFontSwitchStatus.value = "吉他音色切换失败，继续使用原音色"
                    } else {
                        sourceUnavailableReason = error
                        _soundFontSwitchStatus.value = "吉他音色加载失败：$error"
                    }
                    Log.w(TAG, "source load failed; retainedOld=${backend?.ready == true}: $error")
                    return@synchronized
                }
                // Holds here, since a null loaded always produced an error above.
                requireNotNull(loaded)
                val previous = backend
                // Sustain off, all notes off and all sound off on the old backend.
                for (cc in intArrayOf(64, 123, 120)) previous?.controlChange(CHANNEL, cc, 0)
                loaded.programChange(CHANNEL, selection.second)
                loaded.controlChange(
                    CHANNEL, 7, (currentSmartSongVolume * 127).toInt().coerceIn(0, 127),
                )
                // The new backend gets program and volume before it becomes current. The old one
                // stops only after voices.replay, so backend is never left unset during the swap.
                backend = loaded
                loadedSelection = selection
                voices.replay(loaded, System.nanoTime())
                previous?.stop()
                sourceUnavailableReason = null
                _soundFontSwitchStatus.value = null
                Log.d(TAG, "source installed -> ${selection.first}/${selection.second}; retainedVoices=${voices.size}; rhythm continues")
            }
        }
    }

    @Synchronized fun setProgram(program: Int) = setSource(currentSourceKey, program)

    @Synchronized fun setSmartSongVolume(volume: Float) {
        // Stored even with no backend, so the next install applies it; e.g. 0.5 sends 63.
        currentSmartSongVolume = volume.coerceIn(0f, 1f)
        backend?.controlChange(
            CHANNEL, 7, (currentSmartSongVolume * 127).toInt().coerceIn(0, 127),
        )
    }

    @Synchronized fun noteOn(note: Int, velocity: Int = 100) {
        val readyBackend = backend?.takeIf { it.ready } ?: return
        // Notes and velocities outside 0..127 are clamped, e.g. note 130 plays as 127.
        val clamped = note.coerceIn(0, 127)
        voices.noteOn(clamped, velocity.coerceIn(0, 127), readyBackend)
    }

    @Synchronized fun noteOff(note: Int) {
        val readyBackend = backend?.takeIf { it.ready } ?: return
        val clamped = note.coerceIn(0, 127)
        voices.noteOff(clamped, readyBackend)
    }

    @Synchronized fun stopAllNotes() {
        // Bumping the generation makes the cancelled job's pending string calls and phrase finish
        // bail out. The tail worker is cancelled because the ledger stops every voice.
        playbackGeneration++
        playbackJob?.cancel()
        playbackJob = null
        tailJob?.cancel()
        tailJob = null
        voices.stopAll(backend)
    }

    private fun startTailWorker() {
        // At most one worker runs, and none starts when the ledger has no pending release.
        if (tailJob?.isActive == true) return
        voices.nextRelease ?: return
        tailJob = scope.launch {
            val job = coroutineContext[Job]!!
            while (true) {
                val waitMs = synchronized(this@AudioEngine) {
                    // stopAllNotes cancels under this same lock, so a cancelled worker exits
                    // before releasing anything.
                    if (!job.isActive) return@launch
                    voices.releaseDue(System.nanoTime(), backend)
                    // The wait is rounded up to whole ms and kept in 1..20, so the worker wakes at
                    // least every 20 ms. Example: a release due in 3.2 ms waits 4 ms, one 50 ms
                    // away waits 20, an overdue one waits 1.
                    voices.nextRelease?.let { release ->
                        ((release - System.nanoTime() + 999_999L) / 1_000_000L)
                            .coerceIn(1L, 20L)
                    } ?: run {
                        // Clearing tailJob lets the next startTailWorker launch a new worker.
                        tailJob = null
                        return@launch
                    }
                }
                delay(waitMs)
            }
        }
    }

    /**
     * Pitch correction maps each string's note; muted strings stay null.
     */
    private fun prepareVoicing(notes: List<Int?>) {
        voices.prepareVoicing(
            notes.map { note -> note?.let { SmartSongGuitarPitchCorrection.pitch(it, guitarPitchCorrection) } },
            beatTail,
            backend,
        )
    }

    @Synchronized private fun finishSongPhrase(generation: Long) {
        // A stale phrase must not end the current one. Otherwise the ledger closes the phrase and
        // the tail worker releases what is left.
        if (generation != playbackGeneration) return
        voices.finishPhrase(System.nanoTime())
        startTailWorker()
    }

    @Synchronized fun holdSmartSongAtBoundary() {
        playbackJob?.cancel()
        playbackJob = null
        // The cancelled job's queued string calls now drop out, and passing the new value lets
        // finishSongPhrase pass its own check.
        playbackGeneration++
        isSmartSongChordHeld = false
        finishSongPhrase(playbackGeneration)
    }

    @Synchronized private fun playSongString(
        stringIndex: Int,
        note: Int,
        velocity: Int,
        generation: Long,
        gateNanos: Long,
        deadline: Long? = null,
    ) {
        // Drops a note from an old phrase or past the phrase deadline. The check and the play both
        // happen under the lock.
        if (generation != playbackGeneration || (deadline != null && System.nanoTime() >= deadline)) return
        val readyBackend = backend?.takeIf { it.ready } ?: return
        voices.playString(
            stringIndex, note, velocity, readyBackend, beatTail, System.nanoTime(), gateNanos,
        )
        startTailWorker()
    }

    /**
     * Takes the notes from the chord bank and always plays ARPEGGIO from pattern step 0.
     */
    fun playSongChord(
        chordName: String,
        bank: ChordBank,
        capo: Int,
        rhythm: HardwareRhythmPattern,
        durationBeats: Double,
        beatUnit: Int = 4,
        bpm: Int,
    ) {
        playSongChord(
            stringNotes = ChordNotes.notes(bank, chordName),
            capo = capo,
            rhythm = rhythm,
            style = HardwarePlayStyle.ARPEGGIO,
            durationBeats = durationBeats,
            beatUnit = beatUnit,
            bpm = bpm,
        )
    }

    @Synchronized fun playSongChord(
        stringNotes: List<Int?>,
        capo: Int,
        rhythm: HardwareRhythmPattern,
        style: HardwarePlayStyle,
        durationBeats: Double,
        beatUnit: Int,
        bpm: Int,
        patternStartStep: Int = 0,
        expressionStartBeat: Double? = null,
    ) {
        // Silently does nothing without a ready backend, when every string is muted, or for a
        // non-finite or non-positive duration.
        backend?.takeIf { it.ready } ?: return
        if (stringNotes.all { it == null }) return
        if (!durationBeats.isFinite() || durationBeats <= 0.0) return

        // Song mode owns its cancellable playback queue.
        playbackJob?.cancel()
        playbackGeneration++
        val generation = playbackGeneration
        voices.beginPhrase()
        val shifted = stringNotes.map { note -> note?.plus(capo) }
        if (shifted.all { it == null }) return
        prepareVoicing(shifted)
        // One step is 30/bpm seconds; e.g. 120 bpm gives 250_000_000 ns, and bpm 0 is treated as
        // 1, giving 30 s.
        val stepIntervalNanos = (30.0 / bpm.coerceAtLeast(1) * 1_000_000_000.0).toLong()
        // One output event is one song beat in x/8 and one half-beat in x/4.
        val stepsPerTimelineBeat = if (beatUnit == 8) 1.0 else 2.0
        // The 1e-7 keeps float noise from adding a step, and at least one step plays. Example in
        // x/4: 3 beats give 6 steps and 2.25 beats give 5.
        val totalSteps = maxOf(
            1,
            ceil(durationBeats * stepsPerTimelineBeat - 1e-7).toInt(),
        )

        playbackJob = scope.launch {
            val sequenceStart = System.nanoTime()
            for (step in 0 until totalSteps) {
                // Each step is timed from sequenceStart, so lateness in one step does not push
                // back the later ones.
                delayUntilPlaybackStep(sequenceStart, step, stepIntervalNanos)
                val songTimeBeat = SmartSongGuitarExpression.beatAtStep(expressionStartBeat, step, beatUnit)
                if (style == HardwarePlayStyle.STRUM) {
                    val pattern = strumPattern(rhythm)
                    // The pattern wraps from patternStartStep; e.g. an 8-entry pattern starting at
                    // 6 uses index 1 on step 3.
                    val direction = pattern[(patternStartStep + step) % pattern.size]
                    if (direction != 0) {
                        playStrumStep(direction, shifted, songTimeBeat, generation, stepIntervalNanos)
                    }
                } else {
                    val pattern = PickPatterns.forRhythm(rhythm)
                    val stepCode = pattern[(patternStartStep + step) % pattern.size]
                    playPickStep(stepCode, shifted, songTimeBeat, generation, stepIntervalNanos)
                }
            }
            // The end uses the fractional duration, not totalSteps. Example: 2.25 beats in x/4 at
            // 120 bpm ends 4.5 × 250 ms = 1.125 s after the start.
            val phraseEndNanos = sequenceStart +
                (durationBeats * stepsPerTimelineBeat * stepIntervalNanos).toLong()
            val remaining = (phraseEndNanos - System.nanoTime()).coerceAtLeast(0L)
            if (remaining > 0L) delay((remaining + 999_999L) / 1_000_000L)
            // Cancellation without a pending delay is caught here, so a cancelled job never
            // finishes the phrase.
            ensureActive()
            finishSongPhrase(generation)
        }
    }

    @Synchronized fun playSmartSongChord(
        stringNotes: List<Int?>,
        capo: Int,
        rhythm: HardwareRhythmPattern,
        style: HardwarePlayStyle,
        bpm: Int,
        restartsPattern: Boolean,
        expressionStartBeat: Double? = null,
        beatUnit: Int = 4,
        authorizedDurationBeats: Double? = null,
        completesSectionOnTap: Boolean = false,
    ) {
        backend?.takeIf { it.ready } ?: return
        if (stringNotes.all { it == null }) return
        // Notes are stored and voiced on every tap. Without a restart, the running job plays them
        // from its next step and keeps its pattern position.
        smartSongStringNotes = stringNotes.map { note -> note?.plus(capo) }
        prepareVoicing(smartSongStringNotes)
        isSmartSongChordHeld = true
        if (!restartsPattern) return

        // A new tap cancels the previous playback timeline.
        playbackJob?.cancel()
        playbackGeneration++
        val generation = playbackGeneration
        voices.beginPhrase()

        // These fixed lengths match the strum patterns: 6 entries for SIX_EIGHT and 8 for the
        // others.
        val fallbackTotalSteps = if (rhythm == HardwareRhythmPattern.SIX_EIGHT) 6 else 8
        // Without an authorized duration the fixed pattern length is used
        // and there is no deadline.
        val playbackWindow = authorizedDurationBeats?.let {
            // The window built from the authorized beats supplies both the step count and the
            // deadline measured from sequenceStart.
            FollowPlaybackWindow(
                it,
                beatUnit,
                bpm,
                fallbackTotalSteps,
            )
        }
        val totalSteps = playbackWindow?.stepCount ?: fallbackTotalSteps
        // Step 4 of 8, or step 3 of 6 for SIX_EIGHT.
        val muteBoundary = fallbackTotalSteps / 2
        val stepIntervalNanos = (30.0 / bpm.coerceAtLeast(1) * 1_000_000_000.0).toLong()
        // Taken at the tap rather than inside the job, so the deadline counts from the call.
        val sequenceStart = System.nanoTime()
        val phraseDeadlineNanos = playbackWindow?.let { sequenceStart + it.durationNanos }

        playbackJob = scope.launch {
            // Set to false when the deadline or the boundary cuts the phrase short; the phrase
            // then finishes without the tail wait.
            var naturalEnd = true
            for (step in 0 until totalSteps) {
                delayUntilPlaybackStep(sequenceStart, step, stepIntervalNanos)
                if (phraseDeadlineNanos != null && System.nanoTime() >= phraseDeadlineNanos) {
                    naturalEnd = false
                    break
                }
                // End at the half-pattern boundary unless the tap is still held
                // or completes the section.
                if (step == muteBoundary && !isSmartSongChordHeld && !completesSectionOnTap) {
                    naturalEnd = false
                    break
                }
                val songTimeBeat = SmartSongGuitarExpression.beatAtStep(expressionStartBeat, step, beatUnit)
                // Read fresh each step, so a chord swapped by a later tap sounds at once.
                val currentShiftedNotes = smartSongStringNotes
                if (style == HardwarePlayStyle.STRUM) {
                    val direction = strumPattern(rhythm)[step]
                    if (direction != 0) {
                        playStrumStep(
                            direction,
                            currentShiftedNotes,
                            songTimeBeat,
                            generation,
                            stepIntervalNanos,
                            phraseDeadlineNanos,
                        )
                    }
                } else {
                    val stepCode = PickPatterns.forRhythm(rhythm)[step]
                    playPickStep(
                        stepCode,
                        currentShiftedNotes,
                        songTimeBeat,
                        generation,
                        stepIntervalNanos,
                        phraseDeadlineNanos,
                    )
                }
            }
            if (naturalEnd) {
                // Without a deadline the end is totalSteps × interval; e.g. 8 steps at 120 bpm end
                // 2 s after the start.
                val phraseEndNanos = phraseDeadlineNanos ?: (
                    sequenceStart + totalSteps * stepIntervalNanos
                    )
                val remaining = phraseEndNanos - System.nanoTime()
                if (remaining > 0L) delay((remaining + 999_999L) / 1_000_000L)
            }
            ensureActive()
            finishSongPhrase(generation)
        }
    }

    /**
     * Not locked. The volatile flag is read by the running job, and a release before the boundary
     * step ends the pattern there.
     */
    fun releaseSmartSongChord() { isSmartSongChordHeld = false }

    @Synchronized fun stopSongPlayback() {
        // The BPM loop may be waiting in a coroutine delay; cancel it before
        // stopping the notes.
        playbackJob?.cancel()
        playbackJob = null
        stopAllNotes()
        // Clearing the notes and the hold flag keeps a later non-restarting tap from reusing the
        // old chord.
        smartSongStringNotes = emptyList()
        isSmartSongChordHeld = false
    }

    /**
     * A positive entry walks strings in index order at base velocity 110, a negative one walks
     * them reversed at 75 as an upstroke, and 0 is silent. SIX_EIGHT has 6 entries; all others
     * have 8.
     */
    private fun strumPattern(rhythm: HardwareRhythmPattern): List<Int> = when (rhythm) {
        HardwareRhythmPattern.STANDARD -> listOf(1, 0, 1, -1, 0, -1, 1, -1)
        HardwareRhythmPattern.STEADY_SLOW -> listOf(1, 0, 1, 0, 1, 0, 1, 0)
        HardwareRhythmPattern.BRIGHT_EIGHTH -> listOf(1, -1, 1, -1, 1, -1, 1, -1)
        HardwareRhythmPattern.SIX_EIGHT -> listOf(1, 0, -1, 1, 0, -1)
        HardwareRhythmPattern.FOLK_COMMON -> listOf(1, 0, 1, -1, 1, -1, 1, -1)
        HardwareRhythmPattern.POP_SYNCOPATION -> listOf(1, 0, 1, -1, 0, -1, 0, -1)
        HardwareRhythmPattern.CHORUS_PUSH -> listOf(1, 1, 1, -1, 1, 1, 1, -1)
        HardwareRhythmPattern.WEAK_UPSTROKE -> listOf(1, 0, 0, -1, 1, 0, 0, -1)
    }

    private suspend fun playStrumStep(
        direction: Int,
        stringNotes: List<Int?>,
        expressionBeat: Double?,
        generation: Long,
        stepInterval: Long,
        deadline: Long? = null,
    ) {
        val strings = if (direction > 0) stringNotes.indices else stringNotes.indices.reversed()
        val strumStartNanos = System.nanoTime()
        var offsetIndex = 0
        for (stringIndex in strings) {
            // Muted strings take no offset slot, so the sounding strings stay 10 ms apart.
            // Example: notes [null, 40, 45, null, 50, 55] played forward sound strings 1, 2, 4 and
            // 5 at 0, 10, 20 and 30 ms.
            val note = stringNotes[stringIndex] ?: continue
            // Sounding strings start 10 ms apart.
            delayUntilPlaybackStep(strumStartNanos, offsetIndex, 10_000_000L)
            offsetIndex++
            if (deadline != null && System.nanoTime() >= deadline) return
            val pitch = SmartSongGuitarPitchCorrection.pitch(note, guitarPitchCorrection) ?: continue
            // Strummed notes are gated for two steps, e.g. 500 ms at 120 bpm.
            playSongString(
                stringIndex, pitch,
                expressionVelocity(if (direction > 0) 110 else 75, expressionBeat, stringIndex, true, direction < 0),
                generation, stepInterval * 2, deadline,
            )
        }
    }

    private suspend fun delayUntilPlaybackStep(
        sequenceStartNanos: Long, stepIndex: Int, stepIntervalNanos: Long,
    ) {
        // Checking first stops a cancelled job even when no wait is needed; the delay is rounded
        // up so it never wakes early, e.g. 1.2 ms waits 2 ms.
        currentCoroutineContext().ensureActive()
        val remainingNanos = songPlaybackRemainingDelayNanos(
            sequenceStartNanos,
            stepIndex,
            stepIntervalNanos,
            System.nanoTime(),
        )
        if (remainingNanos > 0L) delay((remainingNanos + 999_999L) / 1_000_000L)
    }

    private fun playPickStep(
        stepCode: Int,
        stringNotes: List<Int?>,
        expressionBeat: Double?,
        generation: Long,
        stepInterval: Long,
        deadline: Long? = null,
    ) {
        // Decode pick pattern codes: -1 first sounding string; >= 10 two strings
        // (tens and units digit); otherwise one exact string index.
        val indices = when {
            stepCode == -1 -> listOfNotNull(stringNotes.indexOfFirst { it != null }.takeIf { it >= 0 })
            // Example: code 53 plays string 5 at base velocity 100, then string 3 at 92, with no
            // delay between them.
            stepCode >= 10 -> listOf(stepCode / 10, stepCode % 10)
            else -> listOf(stepCode)
        }
        for ((order, stringIndex) in indices.withIndex()) {
            if (deadline != null && System.nanoTime() >= deadline) return
            // An index outside the voicing is skipped, as is a muted string; code -1 with every
            // string muted plays nothing.
            if (stringIndex !in stringNotes.indices) continue
            val note = stringNotes[stringIndex] ?: continue
            val pitch = SmartSongGuitarPitchCorrection.pitch(note, guitarPitchCorrection) ?: continue
            // The pick gate is 1.87 steps, e.g. 467_500_000 ns at 120 bpm.
            playSongString(
                stringIndex, pitch,
                expressionVelocity(if (order == 0) 100 else 92, expressionBeat, stringIndex, false, false),
                generation, (stepInterval * 1.87).toLong(), deadline,
            )
        }
    }
}
