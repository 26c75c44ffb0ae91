package com.dorrafen.guitar.ui.pages

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

import com.dorrafen.guitar.song.SongLibrarySort

@Composable
internal fun rememberSongLibraryBrowseState(): SongLibraryBrowseState {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("D15SongLibrary", Context.MODE_PRIVATE)
    }
    // The stored preference only seeds a fresh state; after a restore, the saved sort is used.
    val state = rememberSaveable(saver = SongLibraryBrowseState.Saver) {
        SongLibraryBrowseState(
            runCatching {
                // An unknown or missing name makes valueOf or !! throw, which falls back to TITLE.
                SongLibrarySort.valueOf(preferences.getString("sort", "TITLE")!!)
            }.getOrDefault(SongLibrarySort.TITLE),
        )
    }
    // Persist the chosen sort order whenever it changes
    LaunchedEffect(state.sort) {
        preferences.edit().putString("sort", state.sort.name).apply()
    }
    return state
}
