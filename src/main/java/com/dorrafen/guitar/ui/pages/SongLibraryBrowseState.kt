/*
 * Holds the song library's browse settings as Compose state: search text, scope, sort, offline
 * filter and a scroll anchor. Text edits go through editSearch, which keeps the committed query
 * apart from the raw field value during IME composition. The Saver carries this state across
 * recreation, while the remember function seeds sort from shared preferences and writes it back on
 * each change.
 */
package com.dorrafen.guitar.ui.pages

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue

import com.dorrafen.guitar.song.SongLibraryScope
import com.dorrafen.guitar.song.SongLibrarySort

internal class SongLibraryBrowseState(initialSort: SongLibrarySort) {
    var query by mutableStateOf("")
        private set
    var searchInput by mutableStateOf(TextFieldValue())
        private set
    var scope by mutableStateOf(SongLibraryScope.ALL)
    var sort by mutableStateOf(initialSort)
    var offlineOnly by mutableStateOf(false)
    /**
     * Anchor fields are plain vars, not snapshot state, so writing them never triggers
     * recomposition.
     */
    var anchorID = ""
    var anchorIndex = 0
    var anchorOffset = 0
    var anchorContext = ""
    val composing: Boolean get() = searchInput.composition != null

    fun editSearch(value: TextFieldValue) {
        searchInput = value
        // The query only follows the input once IME composition has finished
        if (value.composition == null) query = value.text
    }

    /**
     * Joins scope, offline flag and committed query, e.g. "ALL|false|capo"; sort is not part of
     * it.
     */
    val context: String get() = "${scope.name}|$offlineOnly|$query"

    companion object {
        /**
         * Entries are positional, so restore must read the same indices: 0 query, 1 scope, 2 sort,
         * 3 to 6 anchor, 7 offlineOnly.
         */
        val Saver: Saver<SongLibraryBrowseState, Any> = listSaver(
            save = {
                listOf(
                    it.query,
                    it.scope.name,
                    it.sort.name,
                    it.anchorID,
                    it.anchorIndex,
                    it.anchorOffset,
                    it.anchorContext,
                    it.offlineOnly,
                )
            },
            restore = {
                SongLibraryBrowseState(
                    SongLibrarySort.valueOf(it[2] as String),
                ).also { restored ->
                    restored.editSearch(TextFieldValue(it[0] as String))
                    restored.scope = SongLibraryScope.valueOf(it[1] as String)
                    restored.anchorID = it[3] as String
                    restored.anchorIndex = it[4] as Int
                    restored.anchorOffset = it[5] as Int
                    restored.anchorContext = it[6] as String
                    // getOrNull lets a seven-entry list without the flag restore it as false.
                    restored.offlineOnly = it.getOrNull(7) as? Boolean ?: false
                }
            },
        )
    }
}

@Composable
internal fun rememberSongLibraryBrowseState(): SongLibraryBrowseState {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("D15SongLibrary", Context.MODE_PRIVATE)
    }
    val state = rememberSaveable(saver = SongLibraryBrowseState.Saver) {
        SongLibraryBrowseState(
            runCatching {
                // valueOf throws on an unknown name, which runCatching turns into TITLE; this only
                // seeds fresh state, since a restored state takes its sort from the Saver.
                SongLibrarySort.valueOf(preferences.getString("sort", "TITLE")!!)
            }.getOrDefault(SongLibrarySort.TITLE),
        )
    }
    // Persist the chosen sort order whenever it changes
    LaunchedEffect(state.sort) {
        // Keyed on sort, so it also runs on first composition, rewriting the loaded value; apply
        // writes asynchronously.
        preferences.edit().putString("sort", state.sort.name).apply()
    }
    return state
}
