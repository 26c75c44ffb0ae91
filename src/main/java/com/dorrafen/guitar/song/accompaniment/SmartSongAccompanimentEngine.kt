/*
 * Plays accompaniment for a prepared song that carries a performance. prepare() builds a timeline
 * and a transport clock from that performance. start() and startOrContinueFollowing() begin the
 * transport, which schedules notation notes through a lazily built graph and may also fire
 * automatic guitar chord callbacks from a coroutine. Two counters, transportGeneration and
 * graphGeneration, are bumped on every cancel, restart, build and release; queued work that
 * carries older values is dropped. Graph creation needs audio focus from the session coordinator.
 * A start requested before the graph is ready is parked in pendingStart and replayed by the
 * graph's start callback. Focus loss and output-route changes freeze the position and release the
 * graph; recovery rebuilds the graph and resumes. Mix settings persist in SharedPreferences and
 * are exposed as StateFlows.
 */
package com.dorrafen.guitar.song.accompaniment

import android.content.Context
import android.media.AudioManager
import android.util.Log

import com.dorrafen.guitar.audio.AppAudioSessionClient
import com.dorrafen.guitar.audio.AppAudioSessionCoordinator
import com.dorrafen.guitar.audio.AppAudioSessionEvent
import com.dorrafen.guitar.audio.AudioFocusLossKind
import com.dorrafen.guitar.audio.FluidSynthBackend
import com.dorrafen.guitar.audio.SmartSongPlaybackService
import com.dorrafen.guitar.audio.SonivoxBackend
import com.dorrafen.guitar.audio.SoundFontBackendLoader
import com.dorrafen.guitar.audio.SoundFonts
import com.dorrafen.guitar.audio.SynthBackend
import com.dorrafen.guitar.song.ChordEvent
import com.dorrafen.guitar.song.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Maps a mix track to the bank and program its sound source must provide. DRUMS and METRONOME
 * always ask for bank 128, program 0, whatever programs are passed. MELODY and GUITAR use bank 0
 * with the given program clamped into 0..127, so a guitarProgram of 130 yields 127 and -5 yields
 * 0.
 */
fun smartSongPresetRequirement(
    track: SmartSongMixTrack,
    melodyProgram: Int,
    guitarProgram: Int,
): SmartSongPresetRequirement {
    return when (track) {
        SmartSongMixTrack.DRUMS -> SmartSongPresetRequirement(bank = 128, program = 0)
        SmartSongMixTrack.MELODY -> SmartSongPresetRequirement(bank = 0, program = melodyProgram.coerceIn(0, 127))
        SmartSongMixTrack.GUITAR -> SmartSongPresetRequirement(bank = 0, program = guitarProgram.coerceIn(0, 127))
        SmartSongMixTrack.METRONOME -> SmartSongPresetRequirement(bank = 128, program = 0)
    }
}

/**
 * The guitar is enabled only when the user enabled it and the engine's own source-guitar track is
 * not in use. For example, guitarEnabled true with usesSourceGuitar true gives enabled false.
 * Volume is clamped, so 1.4 becomes 1.0. notifyGuitarMix reports this result through
 * onGuitarMixChange.
 */
fun SmartSongMixState.effectiveGuitarMix(usesSourceGuitar: Boolean = false): SmartSongGuitarMix =
    SmartSongGuitarMix(
        enabled = guitarEnabled && !usesSourceGuitar,
        volume = guitarVolume.coerceIn(0f, 1f),
    )

/** Synchronized smart-song notation flavor over the shared graph and transport. */
class SmartSongAccompanimentEngine(context: Context) : AppAudioSessionClient {
    companion object {
        private const val TAG = "SmartSongAccompaniment"
        private const val PREFS = "D15AccompanimentPrefs"
        /**
         * Tolerance for beat comparisons. It shifts half-open ranges and rejects empty ranges; for
         * example, start() returns when end <= timelineBeat + 0.0001.
         */
        private const val EPSILON = 1.0e-4
    }

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val sessionCoordinator = AppAudioSessionCoordinator.get(appContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Stays null until ensureGraph builds a graph. Only ensureGraph sets it and only releaseGraph
    // clears it.
    @Volatile private var graph: SmartSongNotationGraph? = null
    // Bumped each time a graph is built or released. Graph callbacks capture the value and ignore
    // their work once it no longer matches.
    @Volatile private var graphGeneration = 0
    @Volatile private var selectedSourceKey = SoundFonts.ACCOMPANIMENT_DEFAULT_KEY
    @Volatile private var selectedGuitarSourceKey = SoundFonts.DEFAULT_KEY
    @Volatile private var preparedGuitarProgram = 25
    // When this is null, currentAudioSelection falls back to the performance's melody program,
    // then to 0.
    @Volatile private var melodyProgramOverride: Int? = null
    @Volatile private var preparedSong: Song? = null
    @Volatile private var preparedPerformance: SmartSongAccompanimentDocument? = null
    @Volatile private var performanceTimeline: SmartSongPerformanceTimeline? = null
    @Volatile private var transportClock: SmartSongTransportClock? = null
    // Set by freezeForRecovery and consumed once by recoverIfPossible. stop(), prepare() and every
    // beginTransport clear it, so an old freeze cannot resume playback later.
    @Volatile private var recoverySnapshot: SmartSongTransportSnapshot? = null
    // Bumped by beginTransport and by every cancelPendingEvents. The guitar coroutine and
    // scheduleNotation compare their captured copy against it, so work from a cancelled or
    // restarted transport is dropped.
    @Volatile private var transportGeneration = 0

    // Loaded from preferences at construction. Every mix setter writes the whole state back
    // through persistMixState.
    private val _mixState = MutableStateFlow(loadMixState())
    val mixState: StateFlow<SmartSongMixState> = _mixState.asStateFlow()

    private val _isAvailable = MutableStateFlow(false)
    val availability: StateFlow<Boolean> = _isAvailable.asStateFlow()
    // True exactly when the prepared song has a performance. prepare() sets it and shutdown()
    // clears it.
    val isAvailable: Boolean get() = _isAvailable.value

    val isAccompanimentEnabled: Boolean get() = _mixState.value.accompanimentEnabled

    private val _trackAvailability = MutableStateFlow<SmartSongTrackAvailability?>(null)
    val availableTracks: StateFlow<SmartSongTrackAvailability?> = _trackAvailability.asStateFlow()
    val trackAvailability get() = _trackAvailability.value
    val isTransportRunning: Boolean get() = transportClock?.isRunning() == true
    private val _soundFontSwitchStatus = MutableStateFlow<String?>(null)
    val soundFontSwitchStatus: StateFlow<String?> = _soundFontSwitchStatus.asStateFlow()

    private val _sourceState = MutableStateFlow(SmartSongSourceState())
    val sourceState: StateFlow<SmartSongSourceState> = _sourceState.asStateFlow()
    private val _hasSourceGuitar = MutableStateFlow(false)
    val sourceGuitarAvailability: StateFlow<Boolean> = _hasSourceGuitar.asStateFlow()
    // At construction, hasSourceGuitar is assumed true. prepare() restores the arrangement again
    // with the real value once the song is known.
    private val _guitarArrangement = MutableStateFlow(
        restoredGuitarArrangement(preferences.getString("guitarArrangement", null), true),
    )
    val guitarArrangement: StateFlow<SmartSongGuitarArrangementMode> =
        _guitarArrangement.asStateFlow()
    private val _guitarExpression = MutableStateFlow(
        SmartSongGuitarExpressionMode.fromKey(preferences.getString("guitarExpression", null)),
    )
    val guitarExpression: StateFlow<SmartSongGuitarExpressionMode> = _guitarExpression.asStateFlow()
    var errorMessage: String? = null
        private set

    // Rebuilt on every read from four live values. usesSourceGuitar and
    // ownsAutomaticPlaybackTransport therefore change as soon as the arrangement, the
    // accompaniment switch or the prepared song changes.
    private val routing: SmartSongPlaybackRouting get() = SmartSongPlaybackRouting(
        hasPerformance = isAvailable,
        hasSourceGuitar = _hasSourceGuitar.value,
        arrangement = _guitarArrangement.value,
        accompanimentEnabled = isAccompanimentEnabled,
    )
    val usesSourceGuitar: Boolean get() = routing.usesSourceGuitar
    val ownsAutomaticPlaybackTransport: Boolean get() = routing.ownsTransport
    var onAutomaticGuitarChord: ((ChordEvent, Song) -> Unit)? = null
    var onGuitarExpressionChange: ((SmartSongGuitarExpressionMode) -> Unit)? = null
    var onGuitarMixChange: ((Boolean, Float) -> Unit)? = null
    var onTransportOwnershipChange: (() -> Unit)? = null

    // Only the most recent automatic-guitar coroutine is kept here. cancelPendingEvents cancels it
    // and clears the field.
    private var guitarEventJob: Job? = null
    // Holds a transport request made while the graph was not ready. The graph start callback
    // replays it once; cancelPendingEvents discards it.
    private var pendingStart: PendingStart? = null
    // The (transport, graph) generation pair whose notes were last scheduled. If beginTransport
    // and the graph start callback both reach scheduleNotation for the same pair, this keeps the
    // notes from being queued twice.
    private var scheduledNotationGeneration: Pair<Int, Int>? = null
    @Volatile private var guitarPitchCorrection = 0
    @Volatile private var relativeCapo = 0
    @Volatile private var guitarSourceFailure: String? = null

    // Stores, persists and broadcasts the mode without rescheduling anything. The graph's
    // usesExpression lambda reads the current value each time it is queried.
    fun setGuitarExpression(mode: SmartSongGuitarExpressionMode) {
        _guitarExpression.value = mode
        preferences.edit().putString("guitarExpression", mode.key).apply()
        onGuitarExpressionChange?.invoke(mode)
        Log.d(TAG, "guitar expression=${mode.key}; new onsets only")
    }

    // stop() and releaseGraph() run first, so no voice, scheduled note or graph from the previous
    // song survives. The method then records the sources, rebuilds the timeline, clock,
    // availability and source-failure state, and builds a graph only when routing says the engine
    // owns the transport.
    @Synchronized
    fun prepare(
        song: Song,
        sourceKey: String,
        guitarProgram: Int = 18,
        accompanimentSourceKey: String = SoundFonts.ACCOMPANIMENT_DEFAULT_KEY,
        melodyProgram: Int? = null,
    ) {
        stop()
        releaseGraph("切换歌曲")
        selectedSourceKey = accompanimentSourceKey
        selectedGuitarSourceKey = sourceKey
        melodyProgramOverride = melodyProgram
        // The unclamped guitarProgram is checked against the source's program numbers. When the
        // program is missing, the guitar is marked failed, and createGraph then skips the
        // source-guitar output.
        guitarSourceFailure = SoundFonts.programs(appContext, sourceKey)
            .any { it.first == guitarProgram }.not().let {
            if (it) "吉他音源缺少所选音色" else null
        }
        preparedSong = song
        preparedPerformance = song.performance
        _hasSourceGuitar.value = song.performance?.hasSourceGuitar == true
        // The arrangement is restored again now that this song's hasSourceGuitar is known.
        _guitarArrangement.value = restoredGuitarArrangement(
            preferences.getString("guitarArrangement", null),
            _hasSourceGuitar.value,
        )
        preparedGuitarProgram = guitarProgram.coerceIn(0, 127)
        // Both timeline and clock stay null without a performance, so start() and beginTransport
        // return early for such songs.
        performanceTimeline = song.performance?.let { SmartSongPerformanceTimeline(it, song.bars) }
        transportClock = song.performance?.let {
            SmartSongTransportClock(it.performanceBeatsPerTimelineBeat)
        }
        recoverySnapshot = null
        errorMessage = null
        _isAvailable.value = song.performance != null
        _trackAvailability.value = song.performance?.availability
        // A Sonivox key counts as ready without a file. Any other key needs a resolvable path;
        // otherwise every non-guitar track is marked failed and merged with the guitar failure.
        val localReady = SoundFonts.isSonivox(accompanimentSourceKey) ||
            SoundFonts.resolvePath(appContext, accompanimentSourceKey) != null
        _sourceState.value = SmartSongSourceState(
            (if (localReady) emptyMap<SmartSongMixTrack, String>()
            else SmartSongMixTrack.entries
                .filter { it != SmartSongMixTrack.GUITAR }
                .associateWith { "伴奏音源已不可用，请重新选择" }) +
                guitarFailures(),
        )
        notifyGuitarMix()
        if (ownsAutomaticPlaybackTransport) ensureGraph()
    }

    // Records the new selection and asks an existing graph to swap sources. guitarSourceFailure is
    // cleared here, and a live graph reports fresh failures through onSourceStateChanged. Without
    // a graph, the values take effect at the next createGraph.
    @Synchronized
    fun updateSoundFonts(
        guitarSource: String,
        guitarProgram: Int,
        accompanimentSource: String,
        melodyProgram: Int?,
    ) {
        selectedGuitarSourceKey = guitarSource
        preparedGuitarProgram = guitarProgram.coerceIn(0, 127)
        selectedSourceKey = accompanimentSource
        melodyProgramOverride = melodyProgram
        guitarSourceFailure = null
        graph?.updateSources(currentAudioSelection())
        Log.d(
            TAG,
            "soundfont update requested; transport generation=$transportGeneration " +
                "graph=$graphGeneration",
        )
    }

    @Synchronized
    fun retrySoundFonts() {
        graph?.retrySources(currentAudioSelection())
    }

    // The melody program is chosen in this order: the override, then the performance's melody
    // program clamped to 0..127, then 0.
    private fun currentAudioSelection(): SmartSongAudioSelection =
        SmartSongAudioSelection(
            guitarSource = selectedGuitarSourceKey,
            guitarProgram = preparedGuitarProgram,
            accompanimentSource = selectedSourceKey,
            melodyProgram = melodyProgramOverride ?: preparedPerformance?.tracksMelodyProgram() ?: 0,
        )

    // Runs automatic transport up to whichever is longer, the timeline length or the song's
    // totalBeats. For example, a timeline of 64, totalBeats of 68 and a start at beat 10 give the
    // range [10, 68). Nothing happens when the engine does not own the transport or no beats
    // remain.
    fun start(bpm: Int, timelineBeat: Double) {
        if (!ownsAutomaticPlaybackTransport) return
        val timeline = performanceTimeline ?: return
        val end = maxOf(timeline.timelineLength, preparedSong?.totalBeats ?: timeline.timelineLength)
        if (end <= timelineBeat + EPSILON) return
        beginTransport(
            SmartSongTransportMode.AUTOMATIC,
            bpm,
            timelineBeat,
            end,
            preservesActiveVoices = false,
        )
    }

    // Restarts follow mode only when needed. The call is ignored if the clock is already following
    // and running within 0.03 beats of timelineBeat and its end covers the authorization. For
    // example, with the clock at 12.01 and end 16, a call for (12.0, 16) is ignored, while (12.0,
    // 20) restarts because 16 < 20 - EPSILON. Active voices are kept so sounding notes carry
    // across the extension.
    fun startOrContinueFollowing(bpm: Int, timelineBeat: Double, authorizedUntilBeat: Double) {
        if (!ownsAutomaticPlaybackTransport || authorizedUntilBeat <= timelineBeat + EPSILON) return
        val clock = transportClock ?: return
        val current = clock.currentBeat(System.nanoTime())
        if (
            clock.mode() == SmartSongTransportMode.FOLLOW &&
            clock.isRunning() &&
            current != null &&
            kotlin.math.abs(current - timelineBeat) < 0.03 &&
            clock.endBeat() >= authorizedUntilBeat - EPSILON
        ) return
        beginTransport(
            SmartSongTransportMode.FOLLOW,
            bpm,
            timelineBeat,
            authorizedUntilBeat,
            preservesActiveVoices = true,
        )
    }

    // Future onsets are cancelled and the clock holds at the given beat. Voices already sounding
    // are not hard-stopped here; only the foreground service is stopped.
    @Synchronized
    fun holdAtFollowBoundary(beat: Double) {
        cancelPendingEvents()
        transportClock?.holdAtBoundary(beat)
        Log.d(TAG, "follow held at $beat; future onsets cancelled")
        stopForegroundPlayback()
    }

    // Beat, mode and end are read before the tempo changes, so the reschedule starts where
    // playback actually is. When the clock is running and beats remain, the rest of the range is
    // cancelled and requeued at the new tempo under a fresh generation. Otherwise only the clock's
    // tempo changes.
    @Synchronized
    fun setBpm(bpm: Int) {
        val clock = transportClock ?: return
        val now = System.nanoTime()
        val current = clock.currentBeat(now)
        val mode = clock.mode()
        val end = clock.endBeat()
        clock.setBpm(bpm, now)
        if (clock.isRunning() && current != null && mode != null && end > current + EPSILON) {
            cancelPendingEvents()
            scheduleRange(mode, current, end, transportGeneration, System.nanoTime())
        }
    }

    // Returns null whenever the engine does not own the transport, even if a clock exists.
    fun currentTimelineBeat(): Double? = if (ownsAutomaticPlaybackTransport) {
        transportClock?.currentBeat(System.nanoTime())
    } else {
        null
    }

    // If routing no longer gives the engine the transport, playback stops and the graph is
    // released entirely. If the engine still owns it while accompaniment is off, because the
    // source guitar continues, only melody, drums and metronome are silenced. The guitar-mix and
    // ownership listeners run last because routing depends on this flag.
    @Synchronized
    fun setAccompanimentEnabled(enabled: Boolean) {
        if (_mixState.value.accompanimentEnabled == enabled) return
        _mixState.value = _mixState.value.copy(accompanimentEnabled = enabled)
        persistMixState()
        if (!ownsAutomaticPlaybackTransport) {
            stop()
            releaseGraph("伴奏总开关已关闭")
        } else if (!enabled) {
            listOf(
                SmartSongAudioTrack.MELODY,
                SmartSongAudioTrack.DRUMS,
                SmartSongAudioTrack.METRONOME,
            ).forEach(::hardStopTrack)
        }
        notifyGuitarMix()
        onTransportOwnershipChange?.invoke()
    }

    // The arrangement decides between the source-guitar and the automatic-guitar schedule. Every
    // change therefore cancels pending work and silences the guitar, then, if the engine still
    // owns a running transport, reschedules from the current beat to the end.
    @Synchronized
    fun setGuitarArrangement(mode: SmartSongGuitarArrangementMode) {
        if (_guitarArrangement.value == mode) return
        _guitarArrangement.value = mode
        preferences.edit().putString("guitarArrangement", mode.name).apply()
        cancelPendingEvents()
        hardStopTrack(SmartSongAudioTrack.GUITAR)
        notifyGuitarMix()
        if (!ownsAutomaticPlaybackTransport) {
            stop()
            releaseGraph("已切回自选节奏型")
        } else {
            val clock = transportClock
            val now = System.nanoTime()
            val current = clock?.currentBeat(now)
            // Inside this block, mode shadows the parameter and holds the clock's transport mode.
            // The log below, outside the block, prints the arrangement parameter.
            val mode = clock?.mode()
            if (clock?.isRunning() == true && current != null &&
                mode != null && clock.endBeat() > current + EPSILON
            ) {
                scheduleRange(mode, current, clock.endBeat(), transportGeneration, now)
            }
        }
        Log.d(
            TAG,
            "guitar arrangement=$mode source=$usesSourceGuitar " +
                "ownsTransport=$ownsAutomaticPlaybackTransport",
        )
        onTransportOwnershipChange?.invoke()
    }

    // Clamped through SmartSongGuitarPitchCorrection.clamp. The graph's pitch lambda reads it when
    // it maps each note.
    fun setGuitarPitchCorrection(semitones: Int) {
        guitarPitchCorrection = SmartSongGuitarPitchCorrection.clamp(semitones)
        Log.d(TAG, "source guitar pitch correction=$guitarPitchCorrection")
    }

    // Clamped to -12..12, so 15 becomes 12. The graph's pitch lambda passes it to
    // smartSongNotationPitch for every track.
    fun setRelativeCapo(semitones: Int) {
        relativeCapo = semitones.coerceIn(-12, 12)
    }
    // Does nothing when the flag already matches. Disabling hard-stops that track's sounding
    // voices. Only the guitar track notifies onGuitarMixChange.
    fun setTrackEnabled(track: SmartSongMixTrack, enabled: Boolean) {
        val current = _mixState.value
        if (current.enabled(track) == enabled) return
        _mixState.value = when (track) {
            SmartSongMixTrack.GUITAR -> current.copy(guitarEnabled = enabled)
            SmartSongMixTrack.MELODY -> current.copy(melodyEnabled = enabled)
            SmartSongMixTrack.DRUMS -> current.copy(drumsEnabled = enabled)
            SmartSongMixTrack.METRONOME -> current.copy(metronomeEnabled = enabled)
        }
        persistMixState()
        if (!enabled) hardStopTrack(track.toInternalTrack())
        if (track == SmartSongMixTrack.GUITAR) notifyGuitarMix()
    }

    // The volume is clamped first, so 1.5 becomes 1.0, and an unchanged value does nothing.
    // scaledVelocity reads the stored volume, so later notes follow it. A volume of 0 also
    // hard-stops the track.
    fun setTrackVolume(track: SmartSongMixTrack, volume: Float) {
        val clamped = volume.coerceIn(0f, 1f)
        val current = _mixState.value
        if (current.volume(track) == clamped) return
        _mixState.value = when (track) {
            SmartSongMixTrack.GUITAR -> current.copy(guitarVolume = clamped)
            SmartSongMixTrack.MELODY -> current.copy(melodyVolume = clamped)
            SmartSongMixTrack.DRUMS -> current.copy(drumsVolume = clamped)
            SmartSongMixTrack.METRONOME -> current.copy(metronomeVolume = clamped)
        }
        persistMixState()
        if (track == SmartSongMixTrack.GUITAR) notifyGuitarMix()
        if (clamped == 0f) hardStopTrack(track.toInternalTrack())
    }

    // Stops the clock, drops any recovery snapshot, cancels queued work, silences all voices and
    // stops the foreground service. The graph is kept for a quick restart.
    @Synchronized
    fun stop() {
        transportClock?.stop(System.nanoTime())
        recoverySnapshot = null
        cancelPendingEvents()
        hardStopAllVoices()
        stopForegroundPlayback()
    }

    // Unlike stop(), this also releases the graph and clears the song state. sourceState keeps
    // only the guitar failure, because guitarSourceFailure is not reset.
    @Synchronized
    fun shutdown() {
        stop()
        releaseGraph("离开智能谱")
        preparedSong = null
        guitarPitchCorrection = 0
        preparedPerformance = null
        performanceTimeline = null
        transportClock = null
        _isAvailable.value = false
        _hasSourceGuitar.value = false
        _trackAvailability.value = null
        _sourceState.value = SmartSongSourceState(guitarFailures())
    }

    // ensureGraph can fail for lack of audio focus or because the backend did not start; the
    // method then returns with errorMessage set by ensureGraph. A graph that is not ready yet gets
    // the request parked in pendingStart for its start callback.
    @Synchronized
    private fun beginTransport(
        mode: SmartSongTransportMode,
        bpm: Int,
        startBeat: Double,
        endBeat: Double,
        preservesActiveVoices: Boolean,
    ) {
        val clock = transportClock ?: return
        if (!ensureGraph()) return
        val currentGraph = graph
        if (currentGraph?.ready != true) {
            pendingStart = PendingStart(mode, bpm, startBeat, endBeat, preservesActiveVoices)
            return
        }
        // Clears pendingStart and stale queued notes. The generation is bumped again below, after
        // the clock begins.
        cancelPendingEvents()
        if (!preservesActiveVoices) hardStopAllVoices()
        // One anchor time is shared by the clock and every scheduled delay, so note times line up
        // with what the clock reports.
        val anchor = System.nanoTime()
        clock.begin(mode, bpm, startBeat, endBeat, anchor)
        recoverySnapshot = null
        transportGeneration += 1
        startForegroundPlayback()
        scheduleRange(mode, startBeat, endBeat, transportGeneration, anchor)
        Log.d(
            TAG,
            "transport=$mode range=[$startBeat,$endBeat) source=$usesSourceGuitar " +
                "accompaniment=$isAccompanimentEnabled",
        )
        errorMessage = null
    }

    // Automatic guitar callbacks are used only in AUTOMATIC mode when the source guitar is not in
    // use. Notation is scheduled only when the graph is ready.
    private fun scheduleRange(
        mode: SmartSongTransportMode,
        startBeat: Double,
        endBeat: Double,
        expectedTransportGeneration: Int,
        anchorNanos: Long,
    ) {
        val song = preparedSong ?: return
        if (mode == SmartSongTransportMode.AUTOMATIC && !usesSourceGuitar) {
            scheduleAutomaticGuitar(song, startBeat, endBeat, expectedTransportGeneration, anchorNanos)
        }
        if (graph?.ready == true) scheduleNotation(
            startBeat,
            endBeat,
            expectedTransportGeneration,
            graphGeneration,
            anchorNanos,
        )
    }

    // Takes the chords whose beat lies in [startBeat - EPSILON, endBeat - EPSILON) and fires each
    // at anchor + (beat - startBeat) / beatsPerSecond seconds. For example, with 2 beats per
    // second, a start at 4 and a chord at 6, the chord fires 1 s after the anchor. Each callback
    // runs only if the generation still matches and the clock is still AUTOMATIC.
    private fun scheduleAutomaticGuitar(
        song: Song,
        startBeat: Double,
        endBeat: Double,
        expectedTransportGeneration: Int,
        anchorNanos: Long,
    ) {
        val events = song.chords.filter {
            it.beat >= startBeat - EPSILON && it.beat < endBeat - EPSILON
        }
        val clock = transportClock ?: return
        val beatsPerSecond = clock.timelineBeatsPerSecond()
        guitarEventJob = scope.launch {
            events.forEach { event ->
                delayUntil(
                    anchorNanos + ((event.beat - startBeat) * 1_000_000_000.0 / beatsPerSecond)
                        .toLong(),
                )
                if (transportGeneration == expectedTransportGeneration &&
                    transportClock?.mode() == SmartSongTransportMode.AUTOMATIC
                ) onAutomaticGuitarChord?.invoke(event, song)
            }
        }
    }

    // Queues every notation track for one range. It runs at most once per (transport, graph)
    // generation pair and never for stale generations. Source-guitar notes are added only while
    // usesSourceGuitar holds. Melody, drums and metronome are always queued.
    @Synchronized
    private fun scheduleNotation(
        startBeat: Double,
        endBeat: Double,
        expectedTransportGeneration: Int,
        expectedGraphGeneration: Int,
        anchorNanos: Long,
    ) {
        val timeline = performanceTimeline ?: return
        val song = preparedSong ?: return
        val clock = transportClock ?: return
        val beatsPerSecond = clock.timelineBeatsPerSecond()
        val generation = expectedTransportGeneration to expectedGraphGeneration
        if (scheduledNotationGeneration == generation ||
            transportGeneration != expectedTransportGeneration ||
            graphGeneration != expectedGraphGeneration
        ) return
        scheduledNotationGeneration = generation
        if (usesSourceGuitar) {
            // Both ends of the range are shifted down by EPSILON, matching the automatic-guitar
            // chord filter.
            val guitarNotes = timeline.notesInHalfOpenRange(
                SmartSongNotationTrack.GUITAR,
                startBeat - EPSILON,
                endBeat - EPSILON,
            )
            Log.d(
                TAG,
                "source guitar scheduled notes=${guitarNotes.size} " +
                    "range=[$startBeat,$endBeat)",
            )
            scheduleNotes(
                SmartSongAudioTrack.GUITAR,
                guitarNotes,
                startBeat,
                endBeat,
                beatsPerSecond,
                anchorNanos,
            )
        }
        scheduleNotes(
            SmartSongAudioTrack.MELODY,
            timeline.notesInHalfOpenRange(
                SmartSongNotationTrack.MELODY,
                startBeat - EPSILON,
                endBeat - EPSILON,
            ),
            startBeat,
            endBeat,
            beatsPerSecond,
            anchorNanos,
        )
        scheduleNotes(
            SmartSongAudioTrack.DRUMS,
            timeline.notesInHalfOpenRange(
                SmartSongNotationTrack.DRUMS,
                startBeat - EPSILON,
                endBeat - EPSILON,
            ),
            startBeat,
            endBeat,
            beatsPerSecond,
            anchorNanos,
        )
        // With normalized play blocks, metronome events come from the song's bars; otherwise they
        // come from a fixed beatsPerBar.
        val metronomeBeats = if (song.usesNormalizedPlayBlocks) {
            SmartSongTransportRules.metronomeEvents(startBeat, endBeat, song.bars)
        } else {
            SmartSongTransportRules.metronomeEvents(startBeat, endBeat, song.beatsPerBar)
        }
        // The click lasts 0.08 beats at the clock tempo, with bpm floored at 1. At 120 bpm that is
        // 0.08 / 2 = 0.04 s.
        val seconds = 0.08 / (transportClock?.let { it.bpm().coerceAtLeast(1) / 60.0 } ?: 1.0)
        graph?.scheduler?.schedule(
            SmartSongAudioTrack.METRONOME,
            metronomeBeats.map {
                // Accented clicks get a different pitch and a louder velocity, 105 instead of 78.
                SmartSongNoteScheduler.Note(
                    delaySeconds = (it.beat - startBeat).coerceAtLeast(0.0) / beatsPerSecond,
                    durationSeconds = seconds,
                    pitch = if (it.isAccent) 76 else 77,
                    velocity = if (it.isAccent) 105 else 78,
                )
            },
            anchorNanos,
            (endBeat - startBeat) / beatsPerSecond,
        )
    }

    // Converts beats to seconds relative to startBeat. Notes starting before startBeat get delay
    // 0, and durations and bend offsets are divided by the same rate. For example, with a start at
    // 8, a note at beat 9 lasting 0.5 beats and 2 beats per second, the delay is 0.5 s and the
    // duration 0.25 s. The last argument is the window length in seconds.
    private fun scheduleNotes(
        track: SmartSongAudioTrack,
        notes: List<SmartSongTimelineNote>,
        startBeat: Double,
        endBeat: Double,
        beatsPerSecond: Double,
        anchorNanos: Long,
    ) {
        graph?.scheduler?.schedule(
            track,
            notes.map {
                SmartSongNoteScheduler.Note(
                    delaySeconds = (it.beat - startBeat).coerceAtLeast(0.0) / beatsPerSecond,
                    durationSeconds = it.durationBeats / beatsPerSecond,
                    pitch = it.note,
                    velocity = it.velocity,
                    pitchBends = it.pitchBends.map { bend ->
                        SmartSongNoteScheduler.PitchBend(
                            delaySeconds = bend.offsetBeats / beatsPerSecond,
                            semitones = bend.semitones,
                        )
                    },
                    expressionVelocity = it.expressionVelocity,
                )
            },
            anchorNanos,
            (endBeat - startBeat) / beatsPerSecond,
        )
    }

    private fun hardStopAllVoices() {
        graph?.scheduler?.stopAll()
    }

    private fun hardStopTrack(track: SmartSongAudioTrack) {
        graph?.scheduler?.stopTrack(track)
    }

    // Besides clearing queued notes, the guitar job and pendingStart, this bumps
    // transportGeneration. Any coroutine or callback holding the old value then drops its work,
    // and the next scheduleNotation sees a new generation pair.
    @Synchronized
    private fun cancelPendingEvents() {
        pendingStart = null
        graph?.scheduler?.cancelPending()
        guitarEventJob?.cancel()
        guitarEventJob = null
        transportGeneration += 1
    }

    // Reuses an existing graph. Without one, it needs a prepared performance and playback
    // activation from the session coordinator; a refused activation sets errorMessage and returns
    // false. A thrown start releases the half-built graph and returns false.
    private fun ensureGraph(): Boolean {
        if (graph != null) return true
        if (preparedPerformance == null) return false
        if (!sessionCoordinator.activatePlayback(this)) {
            errorMessage = "无法取得系统音频焦点"
            return false
        }
        val newGraph = createGraph()
        graph = newGraph
        // Reports from a graph that has since been replaced are ignored. Otherwise sourceState is
        // replaced with the reported failures, and the guitar failure is taken from the same map.
        newGraph.onSourceStateChanged = { failures, status ->
            synchronized(this) {
                if (graph === newGraph) {
                    guitarSourceFailure = failures[SmartSongMixTrack.GUITAR]
                    _sourceState.value = SmartSongSourceState(failures)
                    _soundFontSwitchStatus.value = status
                    Log.d(
                        TAG,
                        "soundfont status=${status ?: "ready"}; " +
                            "transport generation=$transportGeneration graph=$graphGeneration",
                    )
                }
            }
        }
        // Bumped before start(), so the callback can tell whether this graph is still current.
        graphGeneration += 1
        val generation = graphGeneration
        // The start callback locks the engine, the same monitor the @Synchronized methods use, so
        // it cannot interleave with them.
        runCatching { newGraph.start { failures ->
            synchronized(this) {
                if (graphGeneration != generation || graph !== newGraph) return@synchronized
                if (failures.isNotEmpty()) {
                    _sourceState.value = SmartSongSourceState(failures + guitarFailures())
                    errorMessage = failures.values.first()
                } else {
                    _sourceState.value = SmartSongSourceState(guitarFailures())
                }
                // Pushes any source selection made between createGraph and readiness.
                newGraph.updateSources(currentAudioSelection())
                val pending = pendingStart
                if (pending != null) {
                    pendingStart = null
                    beginTransport(
                        pending.mode,
                        pending.bpm,
                        pending.start,
                        pending.end,
                        pending.preserve,
                    )
                    return@synchronized
                }
                // When no start was parked but the clock is running, the notes for the rest of the
                // range, from the current beat to the end, are queued on this graph.
                val clock = transportClock ?: return@synchronized
                if (!clock.isRunning()) return@synchronized
                val current = clock.currentBeat(System.nanoTime()) ?: return@synchronized
                if (clock.endBeat() > current + EPSILON) scheduleNotation(
                    current,
                    clock.endBeat(),
                    transportGeneration,
                    graphGeneration,
                    System.nanoTime(),
                )
            }
        } }.onFailure {
            errorMessage = "伴奏音频后端启动失败"
            releaseGraph("后端启动失败")
            return false
        }
        return true
    }

    private fun SmartSongAccompanimentDocument.tracksMelodyProgram(): Int =
        melody.program.coerceIn(0, 127)

    private fun guitarFailures(): Map<SmartSongMixTrack, String> =
        guitarSourceFailure?.let { mapOf(SmartSongMixTrack.GUITAR to it) } ?: emptyMap()

    // Sonivox keys get a Sonivox backend. Other keys resolve to a file path for a FluidSynth
    // backend sized by the device's output frames per buffer, or 0 when that property is missing
    // or not numeric. An unresolved path yields null, which createGraph treats as a failed source.
    private val createGraphBackend: (String) -> SynthBackend? = { sourceKey ->
        if (SoundFonts.isSonivox(sourceKey)) SonivoxBackend() else {
            SoundFonts.resolvePath(appContext, sourceKey)?.let { path ->
                val audioManager = appContext.getSystemService(AudioManager::class.java)
                val bufferFrames = audioManager
                    ?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                    ?.toIntOrNull() ?: 0
                FluidSynthBackend(path, bufferFrames)
            }
        }
    }

    // One accompaniment backend is shared by melody on channel 1 and by drums and metronome, both
    // on channel 9. If that backend is missing, every non-guitar track is marked failed. A
    // source-guitar output on channel 2 is added only when the song has a source guitar and no
    // guitar failure is known. The pitch lambda maps the metronome to the drums notation track.
    // Velocity is scaled by track volume, and expression is used only by the guitar in NATURAL
    // mode.
    private fun createGraph(): SmartSongNotationGraph {
        val outputs = linkedMapOf<SmartSongAudioTrack, SmartSongTrackOutput>()
        val failures = guitarFailures().toMutableMap()
        val accompanimentBackend = createGraphBackend(selectedSourceKey)
        if (accompanimentBackend != null) {
            outputs[SmartSongAudioTrack.MELODY] = SmartSongTrackOutput(
                accompanimentBackend,
                1,
                smartSongPitchChannels(false, preparedPerformance?.melody?.pitchChannelCount ?: 0),
            )
            outputs[SmartSongAudioTrack.DRUMS] = SmartSongTrackOutput(accompanimentBackend, 9)
            outputs[SmartSongAudioTrack.METRONOME] = SmartSongTrackOutput(accompanimentBackend, 9)
        } else SmartSongMixTrack.entries
            .filter { it != SmartSongMixTrack.GUITAR }
            .forEach { failures[it] = "伴奏音源已不可用，请重新选择" }

        if (_hasSourceGuitar.value && guitarSourceFailure == null) {
            val guitarBackend = createGraphBackend(selectedGuitarSourceKey)
            if (guitarBackend != null) {
                outputs[SmartSongAudioTrack.GUITAR] = SmartSongTrackOutput(
                    guitarBackend,
                    2,
                    smartSongPitchChannels(true, preparedPerformance?.guitar?.pitchChannelCount ?: 0),
                )
            } else {
                failures[SmartSongMixTrack.GUITAR] = "吉他音源已不可用，请重新选择"
            }
        }
        return SmartSongNotationGraph(
            outputs,
            currentAudioSelection(),
            failures,
            _hasSourceGuitar.value,
            guitarPitchChannels = smartSongPitchChannels(
                true,
                preparedPerformance?.guitar?.pitchChannelCount ?: 0,
            ),
            melodyPitchChannels = smartSongPitchChannels(
                false,
                preparedPerformance?.melody?.pitchChannelCount ?: 0,
            ),
            load = { source, complete -> SoundFontBackendLoader.load(appContext, source.orEmpty(), complete) },
            isEnabled = ::isTrackEnabled,
            pitch = { track, midi ->
                smartSongNotationPitch(
                    when (track) {
                        SmartSongAudioTrack.GUITAR -> SmartSongNotationTrack.GUITAR
                        SmartSongAudioTrack.MELODY -> SmartSongNotationTrack.MELODY
                        else -> SmartSongNotationTrack.DRUMS
                    },
                    midi,
                    relativeCapo,
                    guitarPitchCorrection,
                )
            },
            velocity = ::scaledVelocity,
            usesExpression = { track -> track == SmartSongAudioTrack.GUITAR &&
                _guitarExpression.value == SmartSongGuitarExpressionMode.NATURAL },
            startBackend = SoundFontBackendLoader::startPrepared,
        )
    }

    // Always deactivates playback with the session coordinator, even when no graph exists. Voices
    // are silenced before the reference is dropped. The generation bump makes late callbacks from
    // the old graph ignore themselves.
    private fun releaseGraph(reason: String) {
        _soundFontSwitchStatus.value = null
        val currentGraph = graph ?: run {
            sessionCoordinator.deactivatePlayback(this)
            return
        }
        hardStopAllVoices()
        graph = null
        graphGeneration += 1
        currentGraph.stop()
        sessionCoordinator.deactivatePlayback(this)
        Log.d(TAG, "notation graph released: $reason generation=$graphGeneration")
    }

    // The position is snapshotted before queued work is cancelled and the graph released, so
    // recoverIfPossible can resume at the same beat. It runs under the lock of
    // onAudioSessionEvent.
    private fun freezeForRecovery(message: String) {
        recoverySnapshot = transportClock?.freeze(System.nanoTime())
        cancelPendingEvents()
        releaseGraph(message)
        stopForegroundPlayback()
        errorMessage = message
    }

    // Consumes the snapshot at most once and skips an empty range. It restarts without preserving
    // voices; beginTransport rebuilds the graph through ensureGraph, which asks for playback
    // activation again.
    @Synchronized
    private fun recoverIfPossible() {
        val snapshot = recoverySnapshot ?: return
        recoverySnapshot = null
        if (snapshot.endTimelineBeat <= snapshot.timelineBeat + EPSILON) return
        beginTransport(
            snapshot.mode,
            snapshot.bpm,
            snapshot.timelineBeat,
            snapshot.endTimelineBeat,
            preservesActiveVoices = false,
        )
    }

    // Permanent focus loss stops playback without a snapshot, so FocusGained has nothing to
    // resume. Transient or duck losses freeze for a later FocusGained. A route change freezes and
    // then tries to recover after 80 ms on the engine's scope.
    @Synchronized
    override fun onAudioSessionEvent(event: AppAudioSessionEvent) {
        when (event) {
            AppAudioSessionEvent.FocusGained -> recoverIfPossible()
            is AppAudioSessionEvent.FocusLost -> when (event.kind) {
                AudioFocusLossKind.PERMANENT -> {
                    stop()
                    releaseGraph("音频焦点永久丢失")
                }
                AudioFocusLossKind.TRANSIENT, AudioFocusLossKind.CAN_DUCK ->
                    freezeForRecovery("伴奏被系统音频中断")
            }
            is AppAudioSessionEvent.OutputRouteChanged -> {
                freezeForRecovery("音频输出路由变化，正在重建")
                scope.launch {
                    delay(80)
                    recoverIfPossible()
                }
            }
        }
    }

    private fun SmartSongAudioTrack.volume(): Float = when (this) {
        SmartSongAudioTrack.GUITAR -> _mixState.value.guitarVolume
        SmartSongAudioTrack.MELODY -> _mixState.value.melodyVolume
        SmartSongAudioTrack.DRUMS -> _mixState.value.drumsVolume
        SmartSongAudioTrack.METRONOME -> _mixState.value.metronomeVolume
    }

    // The guitar plays only under source-guitar routing. The other three tracks need the
    // accompaniment switch and the song's availability flag for that track. Every track also needs
    // its own switch and a volume above 0.
    private fun SmartSongAudioTrack.isEnabled(): Boolean = when (this) {
        SmartSongAudioTrack.GUITAR ->
            usesSourceGuitar && _mixState.value.guitarEnabled && volume() > 0f
        SmartSongAudioTrack.MELODY -> isAccompanimentEnabled && _mixState.value.melodyEnabled &&
                volume() > 0f && trackAvailability?.melody == true
        SmartSongAudioTrack.DRUMS -> isAccompanimentEnabled && _mixState.value.drumsEnabled &&
                volume() > 0f && trackAvailability?.drums == true
        SmartSongAudioTrack.METRONOME ->
            isAccompanimentEnabled && _mixState.value.metronomeEnabled &&
                volume() > 0f && trackAvailability?.metronome == true
    }

    private fun SmartSongMixTrack.toInternalTrack(): SmartSongAudioTrack = when (this) {
        SmartSongMixTrack.GUITAR -> SmartSongAudioTrack.GUITAR
        SmartSongMixTrack.MELODY -> SmartSongAudioTrack.MELODY
        SmartSongMixTrack.DRUMS -> SmartSongAudioTrack.DRUMS
        SmartSongMixTrack.METRONOME -> SmartSongAudioTrack.METRONOME
    }

    // The velocity is clamped to 1..127, multiplied by the track volume and truncated. For
    // example, 100 at volume 0.5 gives 50, and 1 at 0.5 gives 0.
    private fun scaledVelocity(track: SmartSongAudioTrack, velocity: Int): Int =
        (velocity.coerceIn(1, 127) * track.volume()).toInt().coerceIn(0, 127)

    private fun isTrackEnabled(track: SmartSongAudioTrack): Boolean = track.isEnabled()

    // Reports the guitar mix as seen by the external guitar player, muted whenever the source
    // guitar is in use.
    private fun notifyGuitarMix() {
        val mix = _mixState.value.effectiveGuitarMix(usesSourceGuitar)
        onGuitarMixChange?.invoke(mix.enabled, mix.volume)
    }

    private fun loadMixState(): SmartSongMixState = restoredSmartSongMix(
        boolean = preferences::getBoolean,
        number = preferences::getFloat,
    )

    // Every field is written in one batch on each change. The accompaniment switch is stored under
    // "masterEnabled".
    private fun persistMixState() {
        val state = _mixState.value
        preferences.edit()
            .putBoolean("masterEnabled", state.accompanimentEnabled)
            .putBoolean("guitarEnabled", state.guitarEnabled)
            .putBoolean("melodyEnabled", state.melodyEnabled)
            .putBoolean("drumsEnabled", state.drumsEnabled)
            .putBoolean("metronomeEnabled", state.metronomeEnabled)
            .putFloat("guitarVolume", state.guitarVolume)
            .putFloat("melodyVolume", state.melodyVolume)
            .putFloat("drumsVolume", state.drumsVolume)
            .putFloat("metronomeVolume", state.metronomeVolume)
            .apply()
    }

    // Rounds up to whole milliseconds so an event never fires early. For example, 1.2 ms remaining
    // waits 2 ms, and a deadline already passed returns at once.
    private suspend fun delayUntil(deadlineNanos: Long) {
        val delayNanos = deadlineNanos - System.nanoTime()
        if (delayNanos > 0) delay((delayNanos + 999_999) / 1_000_000)
    }

    // A service that fails to start is logged and playback continues without it.
    private fun startForegroundPlayback() {
        runCatching { SmartSongPlaybackService.start(appContext) }.onFailure {
            Log.w(TAG, "foreground playback service unavailable", it)
        }
    }

    // Failures here are ignored.
    private fun stopForegroundPlayback() {
        runCatching { SmartSongPlaybackService.stop(appContext) }
    }

    // Registered last so every property is initialized before session events arrive.
    init {
        sessionCoordinator.register(this)
    }

    // The arguments of a beginTransport call parked until the graph is ready.
    private data class PendingStart(
        val mode: SmartSongTransportMode,
        val bpm: Int,
        val start: Double,
        val end: Double,
        val preserve: Boolean,
    )
}
