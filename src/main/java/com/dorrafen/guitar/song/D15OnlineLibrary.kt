/*
 * Manages an online song library: searching for cloud songs, paging further results, looking up
 * metadata for charts the user already has, and downloading a chart into the song importer. Each
 * method that starts a request first calls stopRequest, which bumps generation, cancels the
 * running job and closes the service. It then launches a coroutine that captures the new
 * generation and writes state only while that value still matches. The UI reads state, and catalog
 * is kept in shared preferences through save. A rejected credential is dropped and reported with
 * its own message.
 */
package com.dorrafen.guitar.song

import android.content.Context
import android.os.SystemClock
import com.dorrafen.guitar.R
import com.dorrafen.guitar.song.importing.PreparedSongImport
import com.dorrafen.guitar.song.importing.PreparedSongImportFile
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class D15OnlineLibrary(
    private val context: Context,
    private val scope: CoroutineScope,
    private val access: D15OfficialSongDownload,
    private val songs: SongPracticeController,
    private val canUse: () -> Boolean,
) {
    /**
     * query is the typed or pending search, while displayedQuery is the search whose results songs
     * shows; next is the offset of the following page, or null when there is none; revision
     * increases on every catalog save.
     */
    data class State(
        val songs: List<D15CloudSong> = emptyList(),
        val query: String = "",
        val next: Int? = null,
        val displayedQuery: String = "",
        val searchPending: Boolean = false,
        val loading: Boolean = false,
        val busy: Boolean = false,
        val error: Boolean = false,
        val message: String = "",
        val progress: Float? = null,
        val revision: Int = 0,
    )

    private val prefs = context.getSharedPreferences("D15OnlineLibrary", Context.MODE_PRIVATE)
    /**
     * Catalog metadata decoded from the stored JSON, starting from an empty object when nothing
     * has been saved yet.
     */
    val catalog = D15LibraryCatalog.decode(prefs.getString("catalog", "{}") ?: "{}")
    private val mutable = MutableStateFlow(State())
    val state = mutable.asStateFlow()
    /**
     * Query whose first page last completed; load uses it to skip repeating the same search.
     */
    private var loadedQuery: String? = null
    /**
     * Chart IDs already looked up by this instance, so reconcile does not request them again; held
     * in memory only.
     */
    private val reconciled = mutableSetOf<String>()
    /**
     * elapsedRealtime deadline that limits refresh to once every 10 seconds.
     */
    private var refreshAt = 0L
    private var service: D15LibraryService? = null
    private var job: Job? = null
    /**
     * Incremented by stopRequest; a coroutine whose captured value no longer matches has been
     * superseded and must leave state alone.
     */
    private var generation = 0L
    private var retrySong: D15CloudSong? = null
    private var retryMore = false

    /**
     * The catalog is changed in place, so bumping revision is what makes the StateFlow emit a new,
     * unequal State to collectors.
     */
    private fun save() {
        prefs.edit()
            .putString("catalog", catalog.json().toString())
            .apply()
        mutable.value = state.value.copy(revision = state.value.revision + 1)
    }

    private fun stopRequest() {
        // Bumping generation before cancelling means the old job's finally block sees a mismatch
        // and leaves job, service and flags, which now belong to the next request.
        generation += 1L
        job?.cancel()
        job = null
        // `close()` runs on the IO dispatcher so the caller never waits on it; `service` is cleared
        // at once so a new request gets a fresh one.
        service?.let { scope.launch(Dispatchers.IO) { it.close() } }
        service = null
    }

    /**
     * Clears the activity flags and message but keeps songs, query and any error flag.
     */
    fun cancel() {
        stopRequest()
        mutable.value = state.value.copy(
            searchPending = false,
            loading = false,
            busy = false,
            message = "",
            progress = null,
        )
    }

    fun canRefresh(): Boolean =
        !state.value.loading &&
            !state.value.searchPending &&
            !state.value.busy &&
            SystemClock.elapsedRealtime() >= refreshAt

    /**
     * Does nothing during a download so it is not cancelled; otherwise it drops the pending search
     * and puts the shown query back in the field.
     */
    fun pauseSearch() {
        if (state.value.busy) return
        stopRequest()
        mutable.value = state.value.copy(
            query = state.value.displayedQuery,
            searchPending = false,
            loading = false,
            error = false,
            message = "",
        )
    }

    fun refresh(query: String) {
        if (!canRefresh()) return
        // The deadline is set before load runs its own checks.
        refreshAt = SystemClock.elapsedRealtime() + 10_000L
        load(query, force = true)
    }

    fun load(query: String, force: Boolean = false) {
        // Trimmed and capped at 100 characters, so "  rock  " becomes "rock".
        val value = query.trim().take(100)
        if (!canUse() || state.value.busy) return
        // The same query is already shown, so no request is made; a pending or edited search is
        // dropped back to the shown results. Once another query's loading has cleared the list,
        // the earlier query is no longer shown and loads again.
        if (!force && loadedQuery == value && state.value.displayedQuery == value) {
            if (state.value.query != value || state.value.searchPending) {
                pauseSearch()
            }
            return
        }
        // The same query is already being searched, so the running request is kept.
        if (!force && (state.value.loading || state.value.searchPending) && state.value.query == value) {
            return
        }
        // The current list stays visible only when the same shown query is reloaded, as in a
        // forced refresh; any other query clears it once loading starts.
        val visible = if (state.value.displayedQuery == value) state.value.songs else emptyList()
        stopRequest()
        val request = generation
        val current = D15LibraryService().also { service = it }
        retryMore = false
        retrySong = null
        mutable.value = state.value.copy(
            query = value,
            searchPending = true,
            loading = false,
            error = false,
            message = "",
        )
        job = scope.launch {
            var token: String? = null
            try {
                token = access.credential()
                // Debounce: a load for another query within 350 ms calls stopRequest and cancels
                // this job before any page is requested.
                delay(350)
                ensureActive()
                // displayedQuery changes here only when the list was cleared, so a refresh keeps
                // its old heading until results arrive.
                mutable.value = state.value.copy(
                    loading = true,
                    searchPending = false,
                    songs = visible,
                    displayedQuery = if (visible.isEmpty()) value else state.value.displayedQuery,
                )
                val result = current.page(value, 0, token)
                ensureActive()
                if (request != generation) return@launch
                mutable.value = state.value.copy(
                    songs = result.songs,
                    next = result.next,
                    loading = false,
                    error = false,
                    message = "",
                    displayedQuery = value,
                )
                loadedQuery = value
                // remember returns true when it changed the catalog, so save runs only then.
                if (catalog.remember(result.songs)) save()
                // Runs in the same job after loading is cleared, so a later request still cancels
                // it; its errors reach failure through the catch below.
                reconcile(current, token, request)
            } catch (error: Exception) {
                failure(error, token, request)
            } finally {
                if (request == generation) {
                    mutable.value = state.value.copy(loading = false, searchPending = false)
                    job = null
                    service = null
                }
            }
        }
    }

    fun more() {
        val offset = state.value.next ?: return
        // Paging requires a next offset, no other activity, and no edited search that differs from
        // the shown results.
        if (!canUse() || state.value.loading || state.value.searchPending || state.value.busy || state.value.query != state.value.displayedQuery) return
        stopRequest()
        val request = generation
        val current = D15LibraryService().also { service = it }
        retrySong = null
        retryMore = true
        mutable.value = state.value.copy(loading = true, error = false, message = "")
        job = scope.launch {
            var token: String? = null
            try {
                token = access.credential()
                var pageOffset = offset
                // Example: if the page at offset 20 holds only songs already listed and reports
                // next 40, offset 40 is fetched at once; the loop ends on the first page with a
                // new chartId or when next is null.
                while (true) {
                    val result = current.page(state.value.query, pageOffset, token)
                    ensureActive()
                    if (request != generation) return@launch
                    // IDs already in the list, used to tell whether this page added anything.
                    val known = state.value.songs.mapTo(mutableSetOf()) { it.chartId }
                    val changed = result.songs.any { it.chartId !in known }
                    mutable.value = state.value.copy(
                        songs = mergeLibrarySongs(state.value.songs, result.songs),
                        next = result.next,
                    )
                    if (catalog.remember(result.songs)) save()
                    // Keep paging only while a page brings nothing new.
                    pageOffset = result.next ?: break
                    if (changed) break
                }
            } catch (error: Exception) {
                failure(error, token, request)
            } finally {
                if (request == generation) {
                    mutable.value = state.value.copy(loading = false)
                    job = null
                    service = null
                }
            }
        }
    }

    fun retry() {
        // A failed download is retried first, then paging when it was the last request and more
        // pages exist; otherwise the current query is reloaded with force.
        retrySong?.let { download(it) }
            ?: if (retryMore && state.value.next != null) more() else load(state.value.query, force = true)
    }

    private suspend fun reconcile(current: D15LibraryService, token: String, request: Long) {
        // Imported songs give their chartId directly, while favourite and last-played keys count
        // only when they start with "chart:". IDs that are invalid, already looked up, or already
        // in catalog metadata are skipped.
        val ids = (songs.importedSongs.value.mapNotNull { it.chartId } + (songs.favoriteSongKeys.value + songs.lastPlayedAtBySongKey.value.keys)
            .filter { it.startsWith("chart:") }
            .map { it.removePrefix("chart:") })
            .distinct()
            .filter { D15CloudSong.validID(it) && it !in reconciled && it !in catalog.metadata }
        val found = mutableListOf<D15CloudSong>()
        // Looks up at most 50 IDs per call, so 120 IDs take calls of 50, 50 and 20.
        for (chunk in ids.chunked(50)) {
            found += current.lookup(chunk, token)
            coroutineContext.ensureActive()
            // A superseded run returns before saving or marking IDs, so those IDs are tried again
            // later.
            if (request != generation) return
        }
        if (catalog.remember(found)) save()
        // IDs are marked even when the lookup did not return them, so they are not requested again
        // by this instance.
        reconciled += ids
    }

    /**
     * Starts only when nothing else is running and there is at least one unlooked-up ID.
     */
    fun reconcileLocal() {
        if (!canUse() || state.value.loading || state.value.searchPending || state.value.busy) return
        val ids = (songs.importedSongs.value.mapNotNull { it.chartId } + (songs.favoriteSongKeys.value + songs.lastPlayedAtBySongKey.value.keys)
            .filter { it.startsWith("chart:") }
            .map { it.removePrefix("chart:") })
            .filter { D15CloudSong.validID(it) && it !in reconciled && it !in catalog.metadata }
        if (ids.isEmpty()) return
        stopRequest()
        val request = generation
        val current = D15LibraryService().also { service = it }
        mutable.value = state.value.copy(loading = true)
        job = scope.launch {
            var token: String? = null
            try {
                token = access.credential()
                reconcile(current, token, request)
            } catch (error: Exception) {
                // Other errors are dropped without setting the error state; only a rejected
                // credential is reported.
                if (error is D15OfficialSongContract.AuthorizationRejected) {
                    failure(error, token, request)
                }
            } finally {
                if (request == generation) {
                    mutable.value = state.value.copy(loading = false)
                    job = null
                    service = null
                }
            }
        }
    }

    /**
     * Not started while the importer is busy with another import.
     */
    fun download(song: D15CloudSong) {
        if (!canUse() || state.value.loading || state.value.searchPending || state.value.busy || songs.importProgress.value.isRunning) return
        stopRequest()
        val request = generation
        val current = D15LibraryService().also { service = it }
        retrySong = song
        mutable.value = state.value.copy(
            busy = true,
            error = false,
            message = context.getString(R.string.library_downloading, song.title),
            progress = 0f,
        )
        job = scope.launch {
            var token: String? = null
            var temp: File? = null
            var moved = false
            try {
                token = access.credential()
                // Fetches current metadata first; if the chart is no longer returned, the download
                // fails instead of using the stale entry.
                val fresh = current.lookup(listOf(song.chartId), token).singleOrNull() ?: error("withdrawn")
                if (catalog.remember(listOf(fresh))) save()
                val archive = current.download(
                    fresh,
                    token,
                ) { done, total ->
                    if (request == generation && total > 0) {
                        // Progress is the fraction done, so 3000 of 12000 bytes gives 0.25; it is
                        // skipped when total is zero or the request was superseded.
                        mutable.value = state.value.copy(progress = (done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
                ensureActive()
                if (request != generation || !canUse()) error("Check failed.")
                // A fresh directory under the cache for each download keeps concurrent or leftover
                // files apart.
                val staged = File(context.cacheDir, "D15Library-${UUID.randomUUID()}").also { temp = it }
                val file = withContext(Dispatchers.IO) {
                    staged.mkdirs()
                    File(staged, "${fresh.chartId}.zip").also { it.writeBytes(archive) }
                }
                ensureActive()
                // Abandons the download if another import started while the file was being
                // written.
                if (request != generation || songs.importProgress.value.isRunning) error("Check failed.")
                mutable.value = state.value.copy(message = context.getString(R.string.library_importing), progress = null)
                songs.importPreparedSource(PreparedSongImport(listOf(PreparedSongImportFile(file, file.name)), staged), false)
                // The importer now owns the staged files.
                moved = true
                // Suspends until importProgress reaches a state accepted by isImportDone.
                songs.importProgress.first(::isImportDone)
                ensureActive()
                if (request != generation || songs.errorMessage.value != null) error("Check failed.")
                // Finds the imported track by chartId; if none matches, the download is reported
                // as failed.
                val track = songs.importedSongs.value.firstOrNull { it.chartId == fresh.chartId } ?: error("import")
                if (!songs.openSong(track)) error("Check failed.")
                catalog.downloaded(fresh)
                save()
                mutable.value = state.value.copy(message = "")
            } catch (error: Exception) {
                failure(error, token, request)
            } finally {
                // NonCancellable lets cleanup finish when the job is cancelled; the staged
                // directory is deleted only if the importer never received it.
                if (!moved) withContext(NonCancellable + Dispatchers.IO) { temp?.deleteRecursively() }
                if (request == generation) {
                    mutable.value = state.value.copy(busy = false, progress = null)
                    job = null
                    service = null
                }
            }
        }
    }

    /**
     * Removes each ID from the catalog and saves once, which bumps revision even for an empty
     * list.
     */
    fun removed(ids: List<String>) {
        ids.forEach { catalog.removed(it) }
        save()
    }

    private fun failure(error: Exception, token: String?, request: Long) {
        // Superseded requests and cancellations show no error.
        if (request != generation || error is CancellationException) return
        val rejected = error is D15OfficialSongContract.AuthorizationRejected
        if (rejected && token != null) access.rejectCredential(token)
        mutable.value = state.value.copy(
            error = true,
            message = context.getString(
                when {
                    rejected -> R.string.library_qualification_lost
                    // A rejected credential takes priority; otherwise a pending download retry
                    // chooses the download message over the general one.
                    retrySong != null -> R.string.library_download_failed
                    else -> R.string.library_failed
                },
            ),
        )
    }
}
