/*
 * Keeps the song library and the practice session of one open song, exposes each piece of state as
 * a StateFlow, and reports playback and transport events through nullable callbacks that its owner
 * sets. The library lists are read when the controller is built: bundled charts from assets,
 * imported songs from an index file, and favourites and recents from shared preferences. Each
 * change writes them back. Opening a song parses its chart, restores the saved per-song preference
 * and resets the beat. After that the beat moves either by playTimeline or by follow presses, and
 * both go through roll, a coroutine loop that advances currentBeat from a time anchor until it
 * reaches a target beat. Only one import runs at a time; it parses each prepared file, matches it
 * against the library and stores it under the item id. The top-level functions at the end hold the
 * rules for meter, block geometry, chord matching and picking the node to follow.
 */
package com.dorrafen.guitar.song

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import com.dorrafen.guitar.R
import com.dorrafen.guitar.midi.ChordBank
import com.dorrafen.guitar.midi.D15FollowGuidance
import com.dorrafen.guitar.midi.D15ManualHalfTrigger
import com.dorrafen.guitar.midi.HardwarePlayMode
import com.dorrafen.guitar.midi.HardwarePlayStyle
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.song.accompaniment.SmartSongTransportRules
import com.dorrafen.guitar.song.accompaniment.SongGuitarPitchCorrections
import com.dorrafen.guitar.song.importing.PreparedSongImport
import com.dorrafen.guitar.song.importing.PreparedSongImportFile
import com.dorrafen.guitar.song.importing.SongImportSourcePreparer
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the song library (bundled and imported songs, favourites, recents, imports) and the practice
 * state of the open song: the timeline clock, follow state and per-song performance preferences.
 */
class SongPracticeController(
    private val context: Context,
    internal val importSourcePreparer: SongImportSourcePreparer = SongImportSourcePreparer(context),
) {
    /**
     * SupervisorJob keeps one failing child, such as an import or a roll loop, from cancelling the
     * others. Main.immediate runs all launched bodies on the main thread, and they start at once
     * when the caller is already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the favourites set, the recent map as JSON, one preference per song under
     * "preference:<libraryKey>", and the two follow toggles.
     */
    private val prefs = context.getSharedPreferences("SongPractice", Context.MODE_PRIVATE)
    /**
     * Holds one "<id>.json" chart per imported song next to INDEX_FILE, which lists them.
     */
    private val importRoot = File(context.filesDir, "ImportedSongs")

    private val _song = MutableStateFlow<Song?>(null)
    val song: StateFlow<Song?> = _song.asStateFlow()
    /**
     * Loaded synchronously during construction, so every bundled chart is read and parsed on the
     * constructing thread.
     */
    private val _bundledSongs = MutableStateFlow(loadBundledSongs())
    val bundledSongs: StateFlow<List<SongListItem>> = _bundledSongs.asStateFlow()
    private val _importedSongs = MutableStateFlow(loadImportedSongs())
    val importedSongs: StateFlow<List<SongListItem>> = _importedSongs.asStateFlow()
    /**
     * toSet keeps a separate copy rather than the set returned by preferences, so the flow's value
     * can be replaced freely.
     */
    private val _favoriteSongKeys = MutableStateFlow(prefs.getStringSet("favorites", null).orEmpty().toSet())
    val favoriteSongKeys: StateFlow<Set<String>> = _favoriteSongKeys.asStateFlow()
    private val _lastPlayedAtBySongKey = MutableStateFlow(loadRecent())
    val lastPlayedAtBySongKey: StateFlow<Map<String, Long>> = _lastPlayedAtBySongKey.asStateFlow()
    /**
     * Internal so that the import code outside this class can publish per-file progress.
     */
    internal val _importProgress = MutableStateFlow(SongImportProgress())
    val importProgress: StateFlow<SongImportProgress> = _importProgress.asStateFlow()
    private val _importResult = MutableStateFlow<String?>(null)
    val importResult: StateFlow<String?> = _importResult.asStateFlow()
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _currentBeat = MutableStateFlow(0.0)
    val currentBeat: StateFlow<Double> = _currentBeat.asStateFlow()
    /**
     * 75 is used only until a song opens, because openSong overwrites it from the preference or
     * the chart.
     */
    private val _currentBPM = MutableStateFlow(75)
    val currentBPM: StateFlow<Int> = _currentBPM.asStateFlow()
    private val _currentCapo = MutableStateFlow(0)
    val currentCapo: StateFlow<Int> = _currentCapo.asStateFlow()
    private val _currentRhythm = MutableStateFlow(HardwareRhythmPattern.STANDARD)
    val currentRhythm: StateFlow<HardwareRhythmPattern> = _currentRhythm.asStateFlow()
    private val _followPlayMode = MutableStateFlow(HardwarePlayMode.AUTO)
    val followPlayMode: StateFlow<HardwarePlayMode> = _followPlayMode.asStateFlow()
    private val _chordNotation = MutableStateFlow(SmartSongChordNotation.LETTERS)
    val chordNotation: StateFlow<SmartSongChordNotation> = _chordNotation.asStateFlow()
    private val _currentGuitarPitchCorrections = MutableStateFlow(SongGuitarPitchCorrections())
    val currentGuitarPitchCorrections: StateFlow<SongGuitarPitchCorrections> = _currentGuitarPitchCorrections.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    /** True while the timeline plays by itself (playTimeline), not while it follows the guitar. */
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _feedbackStatus = MutableStateFlow(SongFeedbackStatus.NONE)
    /** Result of the last followed press: CORRECT when it matched the chart, WRONG when not. */
    val feedbackStatus: StateFlow<SongFeedbackStatus> = _feedbackStatus.asStateFlow()
    /** Whether the chord being followed completes its whole section on one tap (read by the follow playback). */
    var autoCompleteCurrentSectionOnTap = false
        private set

    var onGuitarPitchCorrectionsChange: ((SongGuitarPitchCorrections) -> Unit)? = null
    /**
     * Arguments are the chord, the song, the span length in beats, the pattern start step, the
     * trigger's play style and the span start beat, as passed by followHardwareHalf.
     */
    var onManualFollowPlayback: ((ChordEvent, Song, Double, Int, HardwarePlayStyle, Double?) -> Unit)? = null
    var onPlaybackChord: ((ChordEvent, Song) -> Unit)? = null
    /** Chord, song, restarts the pattern, authorized duration in beats, expression start beat. */
    var onFollowPlaybackChord: ((ChordEvent, Song, Boolean, Double?, Double?) -> Unit)? = null
    /**
     * Receives the pressed chord key of a rejected press, and is not called while the mute-wrong
     * toggle is on.
     */
    var onWrongFollowChord: ((Int) -> Unit)? = null
    var onFollowChordReleased: (() -> Unit)? = null
    var onPlaybackStop: (() -> Unit)? = null
    /** BPM and timeline beat of an automatic transport start. */
    var onAutomaticTransportStart: ((Int, Double) -> Unit)? = null
    /** Timeline beat, authorized end beat and BPM of a follow transport start. */
    var onFollowTransportStart: ((Double, Double, Int) -> Unit)? = null
    /**
     * Receives the beat where a roll stopped short of the song end with nothing queued.
     */
    var onFollowTransportHold: ((Double) -> Unit)? = null
    var onFollowTransportStop: (() -> Unit)? = null
    var onTransportBPMChange: ((Int) -> Unit)? = null

    /**
     * Increased by one for each launched import and handed to runImport together with that
     * import's body.
     */
    internal var importGeneration = 0
    internal var importJob: Job? = null

    /**
     * Carried over from song to song, and used as the style of a new default preference when the
     * opened song has none saved.
     */
    private var style = HardwarePlayStyle.ARPEGGIO
    /**
     * Library key of the open song; while it is null, savePreference writes nothing.
     */
    private var openKey: String? = null
    private val _followDecorationsEnabled = MutableStateFlow(prefs.getBoolean("followDecorations", true))
    val followDecorationsEnabled: StateFlow<Boolean> = _followDecorationsEnabled.asStateFlow()
    private val _muteWrongFollowEnabled = MutableStateFlow(prefs.getBoolean("muteWrongFollow", false))
    val muteWrongFollowEnabled: StateFlow<Boolean> = _muteWrongFollowEnabled.asStateFlow()
    /**
     * When true, updateFollowBeat takes the beat from playbackBeatProvider and falls back to the
     * local clock only when the provider is unset or returns null.
     */
    private var usesExternalAutomaticGuitarTransport = false
    private var playbackBeatProvider: (() -> Double?)? = null
    /**
     * Holds a chord pressed just before its beat until the roll reaches it (see stopFollowRoll).
     */
    private val smoothFollow = SmoothFollowQueue()
    /**
     * Id of the last chord event accepted by following; followNodeIndex uses it to allow only the
     * next event, and haltTimeline clears it.
     */
    private var lastFollowedChordEventID: String? = null
    /**
     * Chord key currently held down; startFollow passes it into the authorization end, and
     * releaseHardwareChord clears it only for the same key.
     */
    private var heldKey: Int? = null
    /**
     * Manual mode: the beat where the next half starts and the rhythm-pattern step it begins on;
     * both are reset by haltTimeline.
     */
    private var manualNextBeat: Double? = null
    private var manualNextHalfStep = 0
    private var rollJob: Job? = null
    /**
     * The clock beat is anchor beat plus elapsed seconds times beats per second, so every roll
     * re-anchors both values.
     */
    private var rollAnchorBeat = 0.0
    private var rollAnchorNanos = 0L
    private var pendingFollow: Job? = null
    internal var pendingManualHalf: Job? = null
    /**
     * Beat at which the running roll stops; it is null whenever no roll is running.
     */
    internal var followTargetBeat: Double? = null
        private set

    // ---- library ----

    fun setSongFavorite(key: String, favorite: Boolean) {
        // Adding a key already present or removing an absent one leaves the set equal, but the
        // records are still saved.
        _favoriteSongKeys.value = if (favorite) _favoriteSongKeys.value + key else _favoriteSongKeys.value - key
        saveRecords()
    }

    fun removeLibraryRecords(kind: SongLibraryRecordKind, keys: Set<String>?) {
        // Favourites and recents are rebuilt together and stored in one preferences write.
        val records = SongLibraryRecords(_favoriteSongKeys.value, _lastPlayedAtBySongKey.value).removing(kind, keys)
        _favoriteSongKeys.value = records.favorites
        _lastPlayedAtBySongKey.value = records.recent
        saveRecords()
    }

    fun deleteImportedSongs(ids: Set<String>) {
        // partition keeps the order of the remaining rows, which is the order saved in the index.
        val (removed, kept) = _importedSongs.value.partition { it.id in ids }
        if (removed.isEmpty()) return
        // The open song is closed first when its file is among the deleted ones.
        if (removed.any { it.libraryKey == openKey }) clearSong()
        // The result of delete is ignored, so a file that cannot be deleted stays on disk while
        // its row is dropped.
        removed.forEach { songFile(it).delete() }
        _importedSongs.value = kept
        saveImportedSongs()
    }

    fun openSong(item: SongListItem): Boolean {
        // Bundled items carry a fileName and are read from assets, while imported ones are read
        // from their file under importRoot. If reading or parsing fails, only the error message is
        // set, and the song already open stays as it was.
        val parsed = runCatching {
            D15SongParser.parse(
                if (item.fileName != null) bundledChart(item.fileName) else songFile(item).readText()
            )
        }.getOrElse {
            _errorMessage.value = "打开失败：${it.message ?: item.title}"
            return false
        }
        // Runs only after a successful parse, and it fires the stop callbacks for whatever was
        // playing before.
        stopTimeline()
        val key = item.libraryKey
        // A missing or unreadable saved preference falls back to a default built from the chart.
        // For example, a chart at 200 BPM with capo 2 opens at 180 BPM with capo 2, the current
        // style and the chart's default rhythm.
        val preference = prefs.getString("preference:$key", null)
            ?.let { runCatching { SongPerformancePreference.fromJson(JSONObject(it)) }.getOrNull() }
            ?: SongPerformancePreference(parsed.bpm.coerceIn(40, 180), parsed.capo, style, parsed.defaultRhythm)
        openKey = key
        style = preference.style
        _currentBPM.value = preference.bpm
        _currentCapo.value = preference.capo
        _currentRhythm.value = preference.rhythm
        // Also notifies onGuitarPitchCorrectionsChange, so the listener gets the corrections of
        // the new song.
        setPitchCorrections(preference.guitarPitch)
        _currentBeat.value = 0.0
        _song.value = parsed
        // Records the open time in epoch milliseconds, replacing any earlier entry for the same
        // key.
        _lastPlayedAtBySongKey.value = _lastPlayedAtBySongKey.value + (key to System.currentTimeMillis())
        saveRecords()
        return true
    }

    fun clearSong() {
        stopTimeline()
        // Clearing the key stops later setting changes from being saved under the closed song.
        openKey = null
        _song.value = null
    }

    // ---- importing ----

    fun importSongsFromUris(uris: List<Uri>) {
        // All three user-started imports ask for a summary; only importPreparedSource lets the
        // caller turn it off.
        launchImport(true) { prepareUriSources(uris) }
    }

    fun importSongsFromTree(uri: Uri) {
        // The tree is listed on the IO dispatcher first, and only the collected file URIs go on to
        // preparation.
        launchImport(true) { prepareTreeSources(withContext(Dispatchers.IO) { treeDocuments(uri) }) }
    }

    fun importSongsFromUrl(urlText: String) {
        launchImport(true) { prepareUrlSource(urlText) }
    }

    /** Takes ownership of [source]: it is imported and closed, or closed at once when an import already runs. */
    fun importPreparedSource(source: PreparedSongImport, showSummary: Boolean = true) {
        if (!launchImport(showSummary) { source }) {
            // Ignores the scope and only closes the leftover import.
            scope.launch(Dispatchers.IO) { source.close() }
        }
    }

    fun cancelImport() {
        importJob?.cancel()
    }

    // isRunning is set before this returns, so callers may wait for it to drop again.
    private fun launchImport(showSummary: Boolean, prepare: suspend () -> PreparedSongImport): Boolean {
        // While an import is active this returns false and changes no state, so a second request
        // is dropped rather than queued.
        if (importJob?.isActive == true) return false
        val generation = ++importGeneration
        _errorMessage.value = null
        _importResult.value = null
        // Reset before launch so that progress from an earlier import never shows under the new
        // one.
        _importProgress.value = SongImportProgress(isRunning = true)
        // ATOMIC: the body always runs, so a prepared source handed over is closed even when the
        // import is cancelled before it starts.
        importJob = scope.launch(start = CoroutineStart.ATOMIC) {
            runImport({ importPreparedSourceNow(prepare(), showSummary) }, generation)
        }
        return true
    }

    // A tree is enumerated (folders included) before any document is opened.
    private fun treeDocuments(tree: Uri): List<Uri> {
        val found = mutableListOf<Uri>()
        // Breadth-first queue of folder document ids, starting from the tree's root document.
        val folders = ArrayDeque(listOf(DocumentsContract.getTreeDocumentId(tree)))
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        while (folders.isNotEmpty()) {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folders.removeFirst())
            // A folder whose query returns null is skipped without an error.
            context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    // Lowercased so that ".JSON" and ".ZIP" match too; a null display name becomes
                    // empty and matches no extension.
                    val name = cursor.getString(1).orEmpty().lowercase()
                    when {
                        // The MIME type is tested first, so a folder named "songs.zip" is
                        // descended into rather than collected.
                        cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR -> folders += id
                        name.endsWith(".json") || name.endsWith(".zip") ->
                            found += DocumentsContract.buildDocumentUriUsingTree(tree, id)
                    }
                }
            }
        }
        return found
    }

    /**
     * Prepared files are chart JSON. A song already in the library (same chart id, else same
     * content) is updated when its content changed and skipped when not; files that fail to parse
     * are skipped, and when none was imported or updated the first failure is the import's error.
     */
    internal suspend fun importPreparedSongs(files: List<PreparedSongImportFile>, showSummary: Boolean) {
        // Works on a copy that is published only after the loop, so observers see the new list in
        // one update.
        val items = _importedSongs.value.toMutableList()
        val index = SongImportIndex(items)
        var progress = SongImportProgress(total = files.size, isRunning = true)
        _importProgress.value = progress
        var failure: Exception? = null
        importRoot.mkdirs()
        for (prepared in files) {
            // Cancellation is checked between files, so a cancel leaves earlier files already
            // written.
            currentCoroutineContext().ensureActive()
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val bytes = prepared.file.readBytes()
                    val parsed = D15SongParser.parse(bytes.toString(Charsets.UTF_8))
                    // Lowercase hex of the SHA-256 of the raw bytes, 64 characters, stored as the
                    // item's contentHash.
                    val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    val found = index.find(parsed.chartId, hash)
                    // A match whose hash is identical yields null, which is counted as skipped. A
                    // match with different content keeps its id, so its file is overwritten in
                    // place.
                    if (found != null && items[found].contentHash == hash) return@withContext null
                    val item = SongListItem(
                        id = found?.let { items[it].id } ?: UUID.randomUUID().toString(),
                        title = parsed.title,
                        subtitle = parsed.artist.orEmpty(),
                        artist = parsed.artist,
                        chartId = parsed.chartId,
                        importedAt = System.currentTimeMillis(),
                        contentHash = hash,
                    )
                    songFile(item).writeBytes(bytes)
                    found to item
                }
            }
            // runCatching also catches cancellation, which is thrown again here so that a cancel
            // ends the import instead of counting the file as skipped.
            result.exceptionOrNull()?.let { if (it is kotlinx.coroutines.CancellationException) throw it }
            val change = result.getOrNull()
            progress = when {
                result.isFailure -> {
                    // Only the first failure is kept; later ones are only counted.
                    if (failure == null) failure = result.exceptionOrNull() as? Exception
                    progress.copy(skipped = progress.skipped + 1)
                }
                change == null -> progress.copy(skipped = progress.skipped + 1)
                change.first == null -> {
                    // The index is told about position items.size before the append, which is the
                    // slot the new item takes.
                    index.append(items.size, change.second)
                    items += change.second
                    progress.copy(imported = progress.imported + 1)
                }
                else -> {
                    val at = requireNotNull(change.first)
                    index.replace(at, items[at], change.second)
                    items[at] = change.second
                    progress.copy(updated = progress.updated + 1)
                }
            }.let { it.copy(completed = it.completed + 1) }
            _importProgress.value = progress
        }
        // The list and index are saved even when every file failed, so updates already made are
        // kept.
        _importedSongs.value = items
        saveImportedSongs()
        // For example, with three files where two fail to parse and one is unchanged, imported
        // plus updated is 0 and the first parse error is thrown. With one new file among failures,
        // nothing is thrown.
        if (progress.imported + progress.updated == 0) failure?.let { throw it }
        if (showSummary) _importResult.value = context.getString(R.string.library_import_summary)
    }

    // ---- practice settings ----

    fun setStyle(value: HardwarePlayStyle) {
        // Only the style change saves the preference here; BPM, capo and rhythm are stored through
        // savePreference elsewhere.
        style = value
        savePreference()
    }

    fun setFollowPlayMode(mode: HardwarePlayMode) {
        // Choosing the current mode again is a no-op; a real change drops any queued chord or
        // deferred half first.
        if (_followPlayMode.value == mode) return
        cancelPendingFollow()
        _followPlayMode.value = mode
    }

    fun toggleChordNotation() {
        _chordNotation.value = _chordNotation.value.alternate
    }

    fun setFollowDecorationsEnabled(enabled: Boolean) {
        _followDecorationsEnabled.value = enabled
        prefs.edit().putBoolean("followDecorations", enabled).apply()
    }

    fun setMuteWrongFollowEnabled(enabled: Boolean) {
        _muteWrongFollowEnabled.value = enabled
        prefs.edit().putBoolean("muteWrongFollow", enabled).apply()
    }

    fun setPlaybackBeatProvider(provider: () -> Double?) {
        playbackBeatProvider = provider
    }

    fun setUsesExternalAutomaticGuitarTransport(enabled: Boolean) {
        usesExternalAutomaticGuitarTransport = enabled
    }

    /**
     * The accompaniment owns the transport when [owns]; an idle transport that owns it while the
     * timeline is rolling is started again from the current beat.
     */
    fun refreshExternalTransport(owns: Boolean, idle: Boolean) {
        setUsesExternalAutomaticGuitarTransport(owns)
        val target = followTargetBeat
        // Restarts the external transport from the current beat to the same target at the current
        // BPM, only while a roll is running.
        if (owns && idle && target != null && rollJob?.isActive == true) {
            onFollowTransportStart?.invoke(_currentBeat.value, target, _currentBPM.value)
        }
    }

    private fun setPitchCorrections(value: SongGuitarPitchCorrections) {
        _currentGuitarPitchCorrections.value = value
        onGuitarPitchCorrectionsChange?.invoke(value)
    }

    // ---- timeline ----

    fun seekTo(beat: Double) {
        // Without an open song nothing happens. The beat is clamped to the chart, so 150 in a
        // 128-beat song becomes 128. onPlaybackStop is not fired.
        val song = _song.value ?: return
        haltTimeline()
        onFollowTransportStop?.invoke()
        _currentBeat.value = beat.coerceIn(0.0, song.totalBeats)
    }

    /** Plays the timeline by itself from the current beat, or from the start once it reached the end. */
    fun playTimeline() {
        val song = _song.value ?: return
        // A beat within 0.0001 of the end counts as the end and restarts from 0.
        val start = _currentBeat.value.takeIf { it < song.totalBeats - 0.0001 } ?: 0.0
        haltTimeline()
        onAutomaticTransportStart?.invoke(_currentBPM.value, start)
        roll(start, song.totalBeats)
        // Set after roll, because roll itself clears the flag.
        _isPlaying.value = true
    }

    fun pauseTimeline() {
        // Unlike stopTimeline, this keeps the current beat and does not stop the follow transport.
        haltTimeline()
        onPlaybackStop?.invoke()
    }

    fun stopTimeline() {
        haltTimeline()
        _currentBeat.value = 0.0
        onPlaybackStop?.invoke()
        onFollowTransportStop?.invoke()
    }

    /**
     * Also clears follow progress, so the next press is matched as if nothing had been followed
     * yet.
     */
    private fun haltTimeline() {
        _isPlaying.value = false
        _feedbackStatus.value = SongFeedbackStatus.NONE
        cancelPendingFollow()
        rollJob?.cancel()
        rollJob = null
        followTargetBeat = null
        lastFollowedChordEventID = null
        manualNextBeat = null
        manualNextHalfStep = 0
    }

    /**
     * For a 6/8 chart at 60 BPM the timeline runs at 120, which is 2 beats per second.
     */
    private fun beatsPerSecond(song: Song): Double =
        timelineBeatsPerMinuteForMeter(_currentBPM.value.toDouble(), song.beatsPerBar, song.beatUnit) / 60.0

    // Rolls the clock from [start] until [target], where it holds unless a queued chord continues.
    private fun roll(start: Double, target: Double) {
        rollJob?.cancel()
        // Each roll starts as a follow roll, and playTimeline sets the flag back after calling
        // this.
        _isPlaying.value = false
        rollAnchorBeat = start
        // elapsedRealtimeNanos is monotonic, so clock changes do not move the beat.
        rollAnchorNanos = SystemClock.elapsedRealtimeNanos()
        followTargetBeat = target
        _currentBeat.value = start
        rollJob = scope.launch {
            while (isActive) {
                // Roughly 60 updates per second; the beat is computed from the anchor, so late
                // frames do not add drift.
                delay(FRAME_MILLIS)
                updateFollowBeat()
            }
        }
    }

    /** Advances the beat from the clock (or the accompaniment's transport) and stops at the target. */
    internal fun updateFollowBeat() {
        val song = _song.value ?: return
        val target = followTargetBeat ?: return
        // For example, anchor 4.0, 0.5 s elapsed and 2 beats per second give beat 5.0.
        val clock = rollAnchorBeat + (SystemClock.elapsedRealtimeNanos() - rollAnchorNanos) / 1e9 * beatsPerSecond(song)
        val beat = (if (usesExternalAutomaticGuitarTransport) playbackBeatProvider?.invoke() else null) ?: clock
        // While playing by itself, the chords the beat passed are played unless the accompaniment owns the guitar.
        if (_isPlaying.value && !usesExternalAutomaticGuitarTransport) {
            // Fires the chords whose beat lies in [current beat, min(new beat, target)).
            // currentBeat then moves past them, so each chord fires once, and one exactly at the
            // start beat fires too.
            song.chords.filter { it.beat >= _currentBeat.value && it.beat < minOf(beat, target) }.forEach { onPlaybackChord?.invoke(it, song) }
        }
        // Reaching within 0.0001 of the target ends the roll at exactly the target beat.
        if (beat >= target - 0.0001) stopFollowRoll(target) else _currentBeat.value = beat
    }

    internal fun stopFollowRoll(beat: Double) {
        rollJob?.cancel()
        _isPlaying.value = false
        rollJob = null
        followTargetBeat = null
        _currentBeat.value = beat
        val song = _song.value ?: return
        // A queued chord whose beat has been reached starts at once, so the roll continues without
        // a hold or stop callback.
        smoothFollow.consumeAt(beat)?.let { queued ->
            heldKey = if (queued.held) queued.node.chordIndex else null
            startFollow(song, queued.node)
            return
        }
        // At the song end both the playback and the follow transport stop; anywhere earlier the
        // transport only holds.
        if (beat >= song.totalBeats - 0.0001) {
            onPlaybackStop?.invoke()
            onFollowTransportStop?.invoke()
        } else {
            onFollowTransportHold?.invoke(beat)
        }
    }

    // ---- following ----

    fun followHardwareChord(key: Int) {
        val song = _song.value ?: return
        // Set even when the press is rejected, so releasing that key still fires
        // onFollowChordReleased.
        heldKey = key
        val beat = _currentBeat.value
        val index = followNodeIndex(beat, key, song.chords, lastFollowedChordEventID)
        if (index == null) {
            // A wrong press is also reported to the queue before feedback turns WRONG.
            smoothFollow.wrongKey()
            _feedbackStatus.value = SongFeedbackStatus.WRONG
            if (!_muteWrongFollowEnabled.value) onWrongFollowChord?.invoke(key)
            return
        }
        val node = song.chords[index]
        val rolling = rollJob?.isActive == true
        if (SmoothFollowQueue.shouldWait(true, rolling, beat, followTargetBeat, node.beat, song.beatsPerBar, song.beatUnit)) {
            // Pressed just before its beat: queued, and taken up when the roll reaches it.
            smoothFollow.enqueue(node)
            pendingFollow?.cancel()
            // For example, a node at beat 8 with the beat at 7.5 and 2 beats per second waits 250
            // ms; a negative wait becomes 0.
            val waitMillis = ((node.beat - beat) / beatsPerSecond(song) * 1000.0).toLong().coerceAtLeast(0L)
            pendingFollow = scope.launch { followHardwareChordAfter(waitMillis) }
            return
        }
        startFollow(song, node)
    }

    fun releaseHardwareChord(key: Int) {
        smoothFollow.release(key)
        // A release of any other key only updates the queue.
        if (heldKey != key) return
        heldKey = null
        onFollowChordReleased?.invoke()
    }

    private fun startFollow(song: Song, node: ChordEvent) {
        // A late press starts at the current beat; an early one starts at the node's beat, and
        // roll moves the beat forward to it.
        val start = maxOf(_currentBeat.value, node.beat)
        val end = SmartSongTransportRules.followAuthorizationEnd(
            node.beat + node.resolvedDuration,
            heldKey,
            song.barEnd(node.barIndex),
            song.chords,
        )
        // When no span remains, the press is ignored without changing feedback or follow state.
        if (end <= start) return
        lastFollowedChordEventID = node.id
        _feedbackStatus.value = SongFeedbackStatus.CORRECT
        autoCompleteCurrentSectionOnTap = fullAutoCompletesSectionOnTap(
            song.usesNormalizedPlayBlocks, song.beatsPerBar, song.beatUnit, node.resolvedDuration, end - start, false,
        )
        // The third argument is true only when the span starts at the chord's own beat, so a late
        // press continues mid-chord.
        onFollowPlaybackChord?.invoke(node, song, start <= node.beat + 0.0001, end - start, start)
        onFollowTransportStart?.invoke(start, end, _currentBPM.value)
        roll(start, end)
    }

    fun followHardwareHalf(trigger: D15ManualHalfTrigger) {
        val song = _song.value ?: return
        val target = followTargetBeat
        val beat = _currentBeat.value
        if (target != null && beat < target - 0.0001) {
            // The half still sounding finishes first; the new half starts at its end.
            pendingManualHalf?.cancel()
            // For example, 1 beat left at 2 beats per second defers the new half by 0.5 s.
            val seconds = (target - beat) / beatsPerSecond(song)
            pendingManualHalf = scope.launch { followHardwareHalfAfter(seconds, trigger) }
            return
        }
        val index = followNodeIndex(beat, trigger.chordIndex, song.chords, lastFollowedChordEventID, manualNextBeat, manualNextHalfStep)
        // 6/8 rhythm splits into halves of 3 steps, and every other rhythm into halves of 4.
        val halfSteps = if (_currentRhythm.value == HardwareRhythmPattern.SIX_EIGHT) 3 else 4
        val span = index?.let {
            ManualFollowRules.span(
                song.chords, song.chords[it], trigger.chordIndex, lastFollowedChordEventID,
                manualNextBeat, manualNextHalfStep, halfSteps, song.beatUnit, song.totalBeats,
            )
        }
        if (span == null) {
            _feedbackStatus.value = SongFeedbackStatus.WRONG
            if (!_muteWrongFollowEnabled.value) onWrongFollowChord?.invoke(trigger.chordIndex)
            return
        }
        lastFollowedChordEventID = span.node.id
        _feedbackStatus.value = SongFeedbackStatus.CORRECT
        manualNextBeat = span.end
        // The next half continues the pattern from where this one ended, for example steps 0, 4, 8
        // for the standard rhythm.
        manualNextHalfStep = span.patternStartStep + halfSteps
        onManualFollowPlayback?.invoke(span.node, song, span.end - span.start, span.patternStartStep, trigger.style, span.start)
        onFollowTransportStart?.invoke(span.start, span.end, _currentBPM.value)
        roll(span.start, span.end)
    }

    /**
     * Also called on a mode change, and it clears both the queued chord and the deferred manual
     * half.
     */
    fun cancelPendingFollow() {
        pendingFollow?.cancel()
        pendingFollow = null
        smoothFollow.cancel()
        pendingManualHalf?.cancel()
        pendingManualHalf = null
    }

    fun followGuidance(): D15FollowGuidance {
        // With no open song an empty guidance is returned.
        val song = _song.value ?: return D15FollowGuidance()
        val last = song.chords.firstOrNull { it.id == lastFollowedChordEventID }
        return SmartSongFollowGuidance.snapshot(
            song,
            _currentBeat.value,
            followTargetBeat,
            lastFollowedChordEventID,
            heldKey,
            last?.let { song.barEnd(it.barIndex) },
            _followPlayMode.value == HardwarePlayMode.MANUAL,
        ).copy(decorations = _followDecorationsEnabled.value, autoFullBlockOnTap = autoCompleteCurrentSectionOnTap)
    }

    // ---- storage ----

    private fun songFile(item: SongListItem) = File(importRoot, "${item.id}.json")

    private fun savePreference() {
        val key = openKey ?: return
        // Saves the current BPM, capo, style, rhythm and pitch corrections together under the open
        // song's key.
        val value = SongPerformancePreference(_currentBPM.value, _currentCapo.value, style, _currentRhythm.value, _currentGuitarPitchCorrections.value)
        prefs.edit().putString("preference:$key", value.toJson().toString()).apply()
    }

    private fun saveRecords() {
        // Recent entries are stored as one JSON object mapping library key to epoch milliseconds.
        val recent = JSONObject().also { json -> _lastPlayedAtBySongKey.value.forEach { (key, at) -> json.put(key, at) } }
        prefs.edit()
            .putStringSet("favorites", _favoriteSongKeys.value)
            .putString("recent", recent.toString())
            .apply()
    }

    /**
     * A missing or malformed value gives an empty map rather than an error.
     */
    private fun loadRecent(): Map<String, Long> = runCatching {
        val json = JSONObject(prefs.getString("recent", null) ?: "{}")
        json.keys().asSequence().associateWith { json.getLong(it) }
    }.getOrDefault(emptyMap())

    private fun saveImportedSongs() {
        val rows = JSONArray(_importedSongs.value.map {
            JSONObject().put("id", it.id).put("title", it.title).put("subtitle", it.subtitle)
                .put("artist", it.artist).put("chartId", it.chartId)
                .put("importedAt", it.importedAt).put("contentHash", it.contentHash)
        })
        importRoot.mkdirs()
        // The whole index is rewritten from the current list each time.
        File(importRoot, INDEX_FILE).writeText(rows.toString())
    }

    /**
     * A missing or malformed index yields an empty library. Blank optional strings become null,
     * and an importedAt of 0 or less becomes null.
     */
    private fun loadImportedSongs(): List<SongListItem> = runCatching {
        val rows = JSONArray(File(importRoot, INDEX_FILE).readText())
        (0 until rows.length()).map(rows::getJSONObject).map {
            SongListItem(
                id = it.getString("id"),
                title = it.getString("title"),
                subtitle = it.optString("subtitle"),
                artist = it.optString("artist").ifBlank { null },
                chartId = it.optString("chartId").ifBlank { null },
                importedAt = it.optLong("importedAt").takeIf { at -> at > 0 },
                contentHash = it.optString("contentHash").ifBlank { null },
            )
        }
    }.getOrDefault(emptyList())

    private fun bundledChart(name: String) = context.assets.open("$BUNDLE_FOLDER/$name").use { it.readBytes().toString(Charsets.UTF_8) }

    // Bundled charts ship as assets; an unreadable one is left out of the list.
    private fun loadBundledSongs(): List<SongListItem> =
        context.assets.list(BUNDLE_FOLDER).orEmpty().filter { it.endsWith(".json", ignoreCase = true) }.mapNotNull { name ->
            runCatching {
                val parsed = D15SongParser.parse(bundledChart(name))
                SongListItem(id = name, title = parsed.title, subtitle = parsed.artist.orEmpty(), artist = parsed.artist, chartId = parsed.chartId, fileName = name)
            }.getOrNull()
        }

    private companion object {
        const val BUNDLE_FOLDER = "songs"
        const val INDEX_FILE = "index.json"
        const val FRAME_MILLIS = 16L
    }
}

/**
 * End beat of a bar, capped at the song end: bar 3 with 4 beats per bar in a 14-beat song gives
 * min(16, 14) = 14.
 */
fun followLimitBeatForBar(barIndex: Int, beatsPerBar: Double, totalBeats: Double): Double =
    minOf((barIndex + 1) * beatsPerBar, totalBeats)

fun defaultRhythmForMeter(beatsPerBar: Double, beatUnit: Int): HardwareRhythmPattern {
    // Exactly 6/8 or 3/4 selects SIX_EIGHT; every other meter gets STANDARD.
    val sixEight = (beatsPerBar == 6.0 && beatUnit == 8) || (beatsPerBar == 3.0 && beatUnit == 4)
    return if (sixEight) HardwareRhythmPattern.SIX_EIGHT else HardwareRhythmPattern.STANDARD
}

fun centeredTimelineChordBlock(
    musicalStartPx: Float,
    musicalWidthPx: Float,
    visualGapPx: Float
): TimelineChordBlockGeometry {
    // The gap is clamped into [0, width] and split evenly on both sides, with a 2 px minimum
    // width. Start 100, width 40, gap 6 gives left 103 and width 34; width 10 with gap 50 gives
    // left 105 and width 2.
    val boundedGap = visualGapPx.coerceIn(0f, musicalWidthPx.coerceAtLeast(0f))
    return TimelineChordBlockGeometry(
        leftPx = musicalStartPx + (boundedGap / 2f),
        widthPx = (musicalWidthPx - boundedGap).coerceAtLeast(2f)
    )
}

fun followNodeIndex(
    currentBeat: Double,
    chordIndex: Int,
    chords: List<ChordEvent>,
    lastFollowedChordEventID: String?,
    manualNextBeat: Double? = null,
    manualNextHalfStep: Int = 0
): Int? {
    // The current event is the first one ending more than 0.05 beats after the beat, so a beat
    // just before an end already counts as the next chord.
    val currentEvent = chords.indexOfFirst { event ->
        currentBeat < event.beat + event.resolvedDuration - 0.05
    }
    // A beat past every chord's end matches nothing.
    if (currentEvent < 0) return null

    val current = chords[currentEvent]
    val next = currentEvent + 1
    // Once the current event has been followed, only the next event with the pressed chord is
    // accepted. The exception is the same chord again during an unfinished manual half that ends
    // before the event's end.
    if (current.id == lastFollowedChordEventID) {
        next.takeIf { next < chords.size && chords[next].chordIndex == chordIndex }?.let { return it }
        if (current.chordIndex == chordIndex && manualNextHalfStep != 0 && manualNextBeat != null &&
            manualNextBeat < current.beat + current.resolvedDuration - 0.0001) {
            return currentEvent
        }
        return null
    }
    if (current.chordIndex == chordIndex) return currentEvent
    // A press of the next chord is accepted once the beat is more than 0.05 into the current one.
    // With C at 0 for 4 beats, then G at 4, and the beat at 2, pressing G returns index 1.
    if (currentBeat > current.beat + 0.05 && next < chords.size && chords[next].chordIndex == chordIndex) {
        return next
    }
    return null
}

/**
 * Upper-cases after swapping the sharp and flat signs, so "c♯m" and "C#M" compare equal.
 */
private fun normalizedSmartSongChordName(chordName: String): String =
    chordName.trim()
        .replace("♯", "#")
        .replace("♭", "b")
        .uppercase()

/**
 * Exact symbols win. Otherwise map only the chart root, dropping the quality.
 */
fun smartSongMatchKeyIndex(chordName: String, bank: ChordBank): Int? {
    val normalized = normalizedSmartSongChordName(chordName)
    // A name that is blank after trimming never matches.
    if (normalized.isEmpty()) return null

    // The first bank name equal after normalization wins, and its index is returned.
    bank.chordNames.indexOfFirst {
        normalizedSmartSongChordName(it) == normalized
    }.takeIf { it >= 0 }?.let { return it }

    // Fallback by first letter to 0 through 6. For example, "F#m" with no exact bank entry maps to
    // 3, and a name starting with any other character gives null.
    return when (normalized.first()) {
        'C' -> 0
        'D' -> 1
        'E' -> 2
        'F' -> 3
        'G' -> 4
        'A' -> 5
        'B' -> 6
        else -> null
    }
}

/**
 * Chord indices 0 through 7 map to a fixed colour slot; any other index has none.
 */
fun smartSongChordColorSlot(chordIndex: Int): Int? =
    chordIndex.takeIf { it in 0..7 }

/**
 * Doubles only for exactly 6/8, so 3/4 is not doubled even though defaultRhythmForMeter gives it
 * the SIX_EIGHT rhythm.
 */
fun timelineBeatsPerMinuteForMeter(
    bpm: Double,
    beatsPerBar: Double,
    beatUnit: Int
): Double =
    bpm * if (beatsPerBar == 6.0 && beatUnit == 8) 2.0 else 1.0
