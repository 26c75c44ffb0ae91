package com.dorrafen.guitar.song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.loadLibrary(
    library: D15OnlineLibrary,
    force: Boolean,
    normalized: String,
    current: Long,
    retained: List<D15CloudSong>,
    client: D15LibraryService,
) {
    var token: String? = null
    try {
        // Typed queries wait 500 ms so rapid edits collapse; forced or empty queries start
        // immediately.
        if (!force && normalized.isNotEmpty()) delay(500)
        ensureActive()
        // A newer load bumps generation, so this one quits without touching state.
        if (
            current != library.generation ||
            !library.canUse()
        ) {
            return
        }
        library.mutable.value =
            library.state.value.copy(
                isLoading = false,
                isAuthorizing = true,
            )
        token = library.access.credential()
        // Skips the lookup when nothing is retained.
        val values =
            if (retained.isEmpty()) {
                emptyList()
            } else {
                client.lookup(
                    chartIds = retained.map { it.chartId },
                    credential = token,
                    query = normalized,
                )
            }
        val page =
            client.page(
                query = normalized,
                cursor = 0,
                credential = token,
            )
        ensureActive()
        // Rechecked because a newer load may have started during the network calls.
        if (current != library.generation) return
        library.mutable.value =
            library.state.value.copy(
                songs = mergeLibrarySongs(values = values, pageSongs = page.songs),
                next = page.next,
                query = normalized,
            )
        if (library.catalog.remember(library.state.value.songs)) library.save()
        library.loadedQuery = normalized
        library.reconcile(client = client, credential = token, current = current)
    } catch (error: Exception) {
        // token is still null if the failure came before the credential was fetched.
        library.failure(error = error, credential = token, current = current)
    } finally {
        // Only the current load clears flags and job, so a stale finish can't reset a newer one.
        if (current == library.generation) {
            library.mutable.value =
                library.state.value.copy(
                    isLoading = false,
                    isAuthorizing = false,
                )
            library.service = null
            library.job = null
        }
    }
}
