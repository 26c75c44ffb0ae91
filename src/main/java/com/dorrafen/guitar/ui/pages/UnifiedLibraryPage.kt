/*
 * Builds the song library screen, which merges bundled, imported and online-catalog songs into one
 * list with search, a scope switcher, bulk management and confirmation dialogs. SongPage
 * collects many view-model flows and derives gating flags from them (catalogEligible,
 * controlsClosed, controlsLocked). It then filters the merged rows through displayedLibraryRows
 * and draws each row with UnifiedSongRow. Row and menu actions that remove or update songs only
 * set a LibraryConfirmation, and only the dialog's confirm button calls songPractice or the online
 * library. Search text and the scroll anchor are read from and written to the caller-supplied
 * SongLibraryBrowseState, while manage mode, selection and open dialogs live in local remembered
 * state.
 */
package com.dorrafen.guitar.ui.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorrafen.guitar.R
import com.dorrafen.guitar.song.D15LibraryRow
import com.dorrafen.guitar.song.D15OnlineLibrary
import com.dorrafen.guitar.song.SongLibraryNavigation
import com.dorrafen.guitar.song.SongLibraryRecordKind
import com.dorrafen.guitar.song.SongLibraryScope
import com.dorrafen.guitar.song.displayedLibraryRows
import com.dorrafen.guitar.song.importing.SongImportRules
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15SearchField
import com.dorrafen.guitar.ui.D15SegmentedControl
import com.dorrafen.guitar.ui.D15Ui

/**
 * Renders the library page. When pageActive is false, controlsClosed turns false, which pauses
 * catalog search and locks every control that checks controlsLocked.
 */
@Composable
internal fun SongPage(
    viewModel: AppViewModel,
    listState: LazyListState,
    browse: SongLibraryBrowseState,
    pageActive: Boolean,
) {
    // Everything below reads members of the view model directly through this receiver, such as
    // onlineLibrary, songPractice, officialSongs, identity, otaUpdater and songLibraryIndex.
    with(viewModel) {
        val network = onlineLibrary
        // Each collectAsState subscribes for as long as this composition lives, and recomposes the
        // page whenever that flow emits.
        val library by network.state.collectAsState()
        val bundled by songPractice.bundledSongs.collectAsState()
        val imported by songPractice.importedSongs.collectAsState()
        val activeSong by songPractice.song.collectAsState()
        val favoriteKeys by songPractice.favoriteSongKeys.collectAsState()
        val recentAt by songPractice.lastPlayedAtBySongKey.collectAsState()
        val importProgress by songPractice.importProgress.collectAsState()
        val importResult by songPractice.importResult.collectAsState()
        val importError by songPractice.errorMessage.collectAsState()
        val trial by officialSongs.eligible.collectAsState()
        val official by officialSongs.state.collectAsState()
        val invitation by officialSongInvitation.state.collectAsState()
        val identityState by identity.state.collectAsState()
        val ota by otaUpdater.session.state.collectAsState()
        val download by otaUpdater.download.collectAsState()
        val index by songLibraryIndex.collectAsState()
        // Catalog features are gated on either the trial flag or the identity's canActivateSongs,
        // and one of the two is enough.
        val catalogEligible = trial || identityState.canActivateSongs
        // True only while the page is active, no OTA session or download is busy, no import is
        // running and no song is open. Any one of these makes it false, which pauses the catalog
        // and locks the controls.
        val controlsClosed = pageActive && !ota.busy && !download.busy && !importProgress.isRunning && activeSong == null
        // Also requires the ALL scope with offlineOnly off. For example, switching to FAVORITES
        // makes this false, so the effect below calls pauseSearch instead of load.
        val showCatalog = catalogEligible && controlsClosed && browse.scope == SongLibraryScope.ALL && !browse.offlineOnly
        // When the catalog drives the results, filtering and the scroll context use
        // library.displayedQuery rather than the text in browse.query, so both follow the online
        // library's value.
        val searchText = if (catalogEligible && browse.scope == SongLibraryScope.ALL && !browse.offlineOnly) {
            library.displayedQuery
        } else {
            browse.query
        }
        // Locked while the library is busy, while an import is running, or whenever controlsClosed
        // is false.
        val controlsLocked = library.busy || importProgress.isRunning || !controlsClosed
        // These flags and the selection are remembered only in this composition, so they reset
        // when the page leaves composition.
        var manage by remember { mutableStateOf(false) }
        var selected by remember { mutableStateOf(setOf<String>()) }
        var confirmation by remember { mutableStateOf<LibraryConfirmation?>(null) }
        var urlImport by remember { mutableStateOf(false) }
        var menu by remember { mutableStateOf(false) }
        // Recomputed only when either list changes, with bundled songs placed ahead of imported
        // ones.
        val localSongs = remember(bundled, imported) { bundled + imported }
        // Keyed on library.revision rather than the whole library state, so catalog rows are
        // rebuilt only when the revision or the local songs change.
        val rows = remember(library.revision, localSongs) { network.catalog.rows(localSongs) }
        // This key list mirrors the arguments passed to displayedLibraryRows. An argument left out
        // of it would leave the visible list stale when that input changes.
        val visibleRows = remember(
            rows,
            index,
            searchText,
            browse.scope,
            browse.offlineOnly,
            library.songs,
            library.displayedQuery,
            favoriteKeys,
            recentAt,
            manage,
        ) {
            displayedLibraryRows(
                rows,
                index,
                searchText,
                browse.scope,
                browse.offlineOnly,
                library.songs,
                library.displayedQuery,
                favoriteKeys,
                recentAt,
                manage,
            )
        }
        // These keys drive scroll anchoring, select-all and the pruning of the selection.
        val visibleKeys = remember(visibleRows) { visibleRows.map { it.key } }
        // Joins scope, offlineOnly and search text, for example "FAVORITES|false|blues". A saved
        // anchor is reused only when its stored context equals this string exactly.
        val context = "${browse.scope.name}|${browse.offlineOnly}|$searchText"
        // Leaves manage mode and clears the selection when the scope or the search text changes,
        // and also on first composition. A change to offlineOnly alone does not reset it, which
        // lets the Manage item turn offlineOnly on.
        LaunchedEffect(browse.scope, searchText) { manage = false; selected = emptySet() }
        // Restores the saved scroll anchor for this view and keeps it updated while scrolling.
        LaunchedEffect(context, visibleKeys) {
            // Drops selected keys that are no longer visible, so the remove count and select-all
            // state match the shown rows.
            selected = selected.intersect(visibleKeys.toSet())
            // With an empty list, no scroll happens and no collector starts, so the browse anchor
            // keeps its last saved values.
            if (visibleKeys.isEmpty()) return@LaunchedEffect
            val sameContext = browse.anchorContext == context
            // Asks SongLibraryNavigation for an index from the saved anchor ID and anchor index. A
            // null result, or a different context, scrolls to the top.
            val nearestIndex = if (sameContext) SongLibraryNavigation.restoredIndex(
                visibleKeys,
                browse.anchorID,
                browse.anchorIndex,
            ) else null
            // The saved pixel offset is reused only when the anchor row itself is still present.
            // If the anchor row was removed and a nearby index was chosen, the offset is 0 so the
            // list does not land partway through a different row.
            listState.scrollToItem(
                nearestIndex ?: 0,
                if (sameContext && visibleKeys.contains(browse.anchorID)) browse.anchorOffset else 0,
            )
            // snapshotFlow emits the first visible index and its offset as they change. collect
            // suspends until a change in context or visibleKeys cancels this effect and starts it
            // again with fresh keys.
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .collect { (position, offset) ->
                    if (position !in visibleKeys.indices) return@collect
                    browse.anchorContext = context
                    browse.anchorID = visibleKeys[position]
                    browse.anchorIndex = position
                    browse.anchorOffset = offset
                }
        }
        // Restarts whenever visibility, the query, composing or library.busy changes. Each restart
        // either loads browse.query or pauses the search, so when busy clears the current decision
        // is applied again.
        LaunchedEffect(showCatalog, browse.query, browse.composing, library.busy) {
            // Text that is still being composed never triggers a load.
            if (showCatalog && !browse.composing) network.load(browse.query)
            else network.pauseSearch()
        }
        // browse.composing is checked but is not a key, so a change in composing alone does not
        // rerun reconcileLocal.
        LaunchedEffect(imported, catalogEligible, controlsClosed) {
            if (catalogEligible && controlsClosed && !browse.composing) network.reconcileLocal()
        }
        // An import chosen in the invitation starts the pack download once the page is usable.
        LaunchedEffect(invitation.requestsImport, controlsClosed) {
            if (officialSongInvitation.takeImportRequest(controlsClosed)) officialSongs.start()
        }
        // Builds a new set on each toggle. Assigning a new immutable set is what makes the state
        // change and recomposes the rows.
        fun toggle(value: String) { selected = if (selected.contains(value)) selected - value else selected + value }
        // An empty pick, such as a cancelled picker, starts no import.
        val filePicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris -> if (uris.isNotEmpty()) songPractice.importSongsFromUris(uris) }
        // A null tree URI from a cancelled picker is ignored.
        val folderPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocumentTree(),
        ) { uri -> uri?.let { songPractice.importSongsFromTree(it) } }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = D15Ui.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit goes to browse first. If browse then reports composing, the catalog
                // search is paused so partial input is never searched.
                D15SearchField(
                    value = browse.searchInput,
                    onValueChange = {
                        browse.editSearch(it)
                        if (browse.composing) network.pauseSearch()
                    },
                    label = stringResource(R.string.library_search),
                    modifier = Modifier.weight(1f),
                )
                // The Box gives the dropdown the add button as its anchor.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { menu = true },
                        enabled = !controlsLocked,
                    ) { Icon(Icons.Filled.Add, null) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Catalog refresh is offered only to eligible users. It is enabled only
                        // when canRefresh allows it and no text is being composed, and it
                        // refreshes with browse.query.
                        if (catalogEligible) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.library_refresh)) },
                                enabled = !browse.composing && network.canRefresh(),
                                onClick = { menu = false; network.refresh(browse.query) },
                            )
                        }
                        // The checkbox has no handler of its own and only mirrors
                        // browse.offlineOnly. Tapping the item flips the flag and closes the menu.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.library_offline_only)) },
                            trailingIcon = {
                                Checkbox(
                                    checked = browse.offlineOnly,
                                    onCheckedChange = null,
                                )
                            },
                            onClick = { menu = false; browse.offlineOnly = !browse.offlineOnly },
                        )
                        // Bulk removal is offered only in the FAVORITES and RECENT scopes. It
                        // confirms all favorite keys, or all recent keys, not just the rows
                        // currently shown.
                        if (browse.scope != SongLibraryScope.ALL) {
                            DropdownMenuItem(
                                text = {
                                    Text(stringResource(
                                        if (browse.scope == SongLibraryScope.FAVORITES)
                                            R.string.library_clear_favorites else R.string.library_clear_recent,
                                    ))
                                },
                                onClick = {
                                    menu = false
                                    confirmation = LibraryConfirmation(
                                        browse.scope,
                                        if (browse.scope == SongLibraryScope.FAVORITES) favoriteKeys else recentAt.keys,
                                    )
                                },
                            )
                        }
                        // The invitation's "later" leads here: the official pack can be fetched
                        // whenever the catalog is open to this phone.
                        if (catalogEligible) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.official_song_download_and_import)) },
                                enabled = !official.busy,
                                onClick = { menu = false; officialSongs.start() },
                            )
                        }
                        HorizontalDivider()
                        // The MIME list includes octet-stream, so files the system cannot type can
                        // still be picked.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.library_import_files)) },
                            onClick = {
                                menu = false
                                filePicker.launch(arrayOf(
                                    "application/json", "text/json", "text/plain", "application/zip",
                                    "application/x-zip-compressed", "application/octet-stream",
                                ))
                            },
                        )
                        // Passing null lets the tree picker open at its default location.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.library_import_folder)) },
                            onClick = { menu = false; folderPicker.launch(null) },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.library_import_url)) },
                            onClick = { menu = false; urlImport = true },
                        )
                        // Entering manage mode in the ALL scope forces offlineOnly on. Leaving
                        // manage mode does not turn it back off.
                        DropdownMenuItem(
                            text = { Text(stringResource(if (manage) R.string.library_done else when (browse.scope) {
                                SongLibraryScope.ALL -> R.string.library_manage_files
                                SongLibraryScope.FAVORITES -> R.string.library_manage_favorites
                                SongLibraryScope.RECENT -> R.string.library_manage_recent
                            })) },
                            onClick = {
                                menu = false
                                if (!manage && browse.scope == SongLibraryScope.ALL) browse.offlineOnly = true
                                manage = !manage
                                selected = emptySet()
                            },
                        )
                    }
                }
            }
            // The scope is mapped to the control through its ordinal and back through entries, so
            // the label order must match SongLibraryScope's declaration order.
            D15SegmentedControl(
                options = listOf(
                    stringResource(R.string.library_catalog),
                    stringResource(R.string.library_favorites),
                    stringResource(R.string.library_recent),
                ),
                selectedIndex = browse.scope.ordinal,
                onSelect = { browse.scope = SongLibraryScope.entries[it] },
                modifier = Modifier.fillMaxWidth(),
            )
            // The chip appears only while offlineOnly is on, and tapping it turns the flag off.
            if (browse.offlineOnly) Row(modifier = Modifier.fillMaxWidth()) {
                InputChip(
                    selected = true,
                    onClick = { browse.offlineOnly = false },
                    label = { Text(stringResource(R.string.library_offline_only)) },
                    trailingIcon = { Icon(Icons.Filled.Clear, null, Modifier.size(18.dp)) },
                )
            }
            // Select-all compares the selection against all visible keys. With no visible rows,
            // containsAll is true, so the button reads deselect-all and clears the selection.
            if (manage) Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { selected = if (selected.containsAll(visibleKeys)) emptySet() else visibleKeys.toSet() },
                ) { Text(stringResource(if (selected.containsAll(visibleKeys)) R.string.library_deselect_all else R.string.library_select_all)) }
                Spacer(Modifier.weight(1f))
                // The confirmation carries the current scope. In FAVORITES or RECENT this removes
                // those records, and only the ALL scope deletes song files.
                TextButton(
                    enabled = selected.isNotEmpty() && !controlsLocked,
                    onClick = { confirmation = LibraryConfirmation(browse.scope, selected) },
                ) { Text(stringResource(R.string.library_remove_count, selected.size)) }
                TextButton(onClick = { manage = false; selected = emptySet() }) { Text(stringResource(R.string.library_done)) }
            }
            // && binds tighter than ||, so this shows while the library is busy, or while it is
            // loading and no rows are shown yet.
            if (library.busy || library.loading && visibleRows.isEmpty()) {
                // A known progress fraction gives a determinate bar, and a null one gives an
                // indeterminate bar.
                library.progress?.let {
                    LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
                } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty message falls back to the generic loading text.
                    Text(
                        library.message.ifEmpty { stringResource(R.string.library_loading) },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The fraction is truncated to a whole percent, so 0.457 shows 45.
                    library.progress?.let {
                        Text(
                            stringResource(R.string.library_download_progress, (it * 100).toInt()),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Cancelling the library is not offered while an import is running.
                    if (library.busy && !importProgress.isRunning) {
                        TextButton(onClick = network::cancel) { Text(stringResource(R.string.cancel)) }
                    }
                }
            }
            // Retry uses the same conditions that allow reconcileLocal: eligible, controls closed
            // and not composing.
            if (library.error) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    library.message,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    enabled = catalogEligible && controlsClosed && !browse.composing,
                    onClick = network::retry,
                ) { Text(stringResource(R.string.library_retry)) }
            }
            // The import result message is shown exactly as songPractice provides it.
            importResult?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Import errors are shown in the theme's error colour.
            importError?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The import bar shows only while the library is not busy, which keeps it apart from
            // the busy library bar above.
            if (importProgress.isRunning && !library.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    if (importProgress.total > 0) {
                        stringResource(
                            R.string.library_import_progress,
                            importProgress.completed,
                            importProgress.total,
                            importProgress.imported,
                            importProgress.updated,
                            importProgress.skipped,
                        )
                    } else stringResource(R.string.library_importing),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Cancel is offered only while the total is still 0, before any counts are
                // reported.
                if (importProgress.total == 0) {
                    TextButton(onClick = songPractice::cancelImport) { Text(stringResource(R.string.cancel)) }
                }
            }
            // The official pack download: progress with cancel while busy, then its result, with
            // a retry where the download offers one.
            if (official.busy) {
                if (official.percent > 0) {
                    LinearProgressIndicator(progress = { official.percent / 100f }, modifier = Modifier.fillMaxWidth())
                } else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (official.busy || official.message.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(official.message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                if (official.busy) {
                    TextButton(onClick = { officialSongs.cancel() }) { Text(stringResource(R.string.official_song_cancel)) }
                } else if (official.retry) {
                    TextButton(enabled = !controlsLocked, onClick = officialSongs::start) {
                        Text(stringResource(R.string.official_song_download_and_import))
                    }
                }
            }
            // Shown in the catalog scope when neither trial access nor identity activation is
            // available.
            if (!catalogEligible && browse.scope == SongLibraryScope.ALL) {
                Text(
                    stringResource(R.string.library_connect_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // weight(1f) gives the list all the height left below the controls.
            // The quick index lies over the right edge of the list, stepping through the shown songs.
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(end = 30.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by row key, so per-row remembered state such as the long-press
                    // menu follows its row across reordering. Keys must be unique within visibleRows,
                    // because LazyColumn rejects duplicate keys.
                    items(visibleRows.size, key = { visibleRows[it].key }) { position ->
                        val row = visibleRows[position]
                        val remote = row.cloud
                        UnifiedSongRow(
                            row = row,
                            favorite = favoriteKeys.contains(row.key),
                            managing = manage,
                            selected = selected.contains(row.key),
                            enabled = !controlsLocked,
                            onToggleFavorite = { songPractice.setSongFavorite(row.key, !favoriteKeys.contains(row.key)) },
                            onOpen = {
                                when {
                                    // Manage mode is checked first, so in manage mode a tap only
                                    // changes the selection and never opens or downloads a song.
                                    manage -> toggle(row.key)
                                    // Relies on playable rows carrying a local song. The !! throws if
                                    // one does not.
                                    row.playable -> songPractice.openSong(row.local!!)
                                    // Downloads only rows that are not bundled and have a remote
                                    // entry, and only while eligible and not busy. Any other tap does
                                    // nothing.
                                    !row.bundled && catalogEligible && !library.busy && remote != null ->
                                        network.download(remote)
                                }
                            },
                            onUpdate = remote?.takeIf { catalogEligible && row.updateAvailable }?.let {
                                { confirmation = LibraryConfirmation(SongLibraryScope.ALL, setOf(row.key), it) }
                            },
                            onRemove = { confirmation = LibraryConfirmation(SongLibraryScope.ALL, setOf(row.key)) },
                            onRemoveRecent = {
                                confirmation = LibraryConfirmation(SongLibraryScope.RECENT, setOf(row.key))
                            },
                        )
                    }
                    // The empty state waits until nothing is loading, pending or being composed. With
                    // a non-blank search it also needs a non-null index, otherwise it stays hidden.
                    if (visibleRows.isEmpty() && !library.loading && !library.searchPending &&
                        !browse.composing && (index != null || searchText.isBlank())
                    ) {
                        item {
                            SongLibraryEmptyState(
                                searchText,
                                browse.scope,
                                when (browse.scope) {
                                    SongLibraryScope.ALL -> 0
                                    SongLibraryScope.FAVORITES -> favoriteKeys.size
                                    SongLibraryScope.RECENT -> recentAt.size
                                },
                            ) { browse.editSearch(TextFieldValue()) }
                        }
                    }
                    // Load-more appears only when the catalog is shown, the requested and displayed
                    // queries match, a next page exists and at least one row is already shown.
                    if (showCatalog && !browse.composing && !library.searchPending &&
                        library.query == library.displayedQuery && library.next != null && visibleRows.isNotEmpty()
                    ) {
                        // The fixed key "more" keeps this footer item stable across recompositions.
                        item("more") { LoadMoreRow(library, network, controlsLocked) }
                    }
                }
                SongLibraryQuickIndex(remember(visibleRows) { visibleRows.map { it.item } }, listState)
            }
        }

        confirmation?.let { confirmed ->
            val replacement = confirmed.replacement
            AlertDialog(
                onDismissRequest = { confirmation = null },
                title = { Text(replacement?.let {
                    stringResource(R.string.library_update_title, it.title)
                } ?: stringResource(when (confirmed.kind) {
                    SongLibraryScope.FAVORITES -> R.string.library_remove_favorites_title
                    SongLibraryScope.RECENT -> R.string.library_remove_recent_title
                    else -> R.string.library_remove_files_title
                })) },
                text = { Text(stringResource(when {
                    replacement != null -> R.string.library_update_detail
                    confirmed.kind == SongLibraryScope.FAVORITES -> R.string.library_remove_favorites_detail
                    confirmed.kind == SongLibraryScope.RECENT -> R.string.library_remove_recent_detail
                    else -> R.string.library_remove_files_detail
                })) },
                confirmButton = { TextButton(enabled = !controlsLocked && (replacement == null || !library.loading), onClick = {
                    confirmation = null
                    if (replacement != null) {
                        network.download(replacement)
                    } else when (confirmed.kind) {
                        SongLibraryScope.FAVORITES ->
                            songPractice.removeLibraryRecords(SongLibraryRecordKind.FAVORITES, confirmed.keys)
                        SongLibraryScope.RECENT ->
                            songPractice.removeLibraryRecords(SongLibraryRecordKind.RECENT, confirmed.keys)
                        else -> {
                            // Searches all rows, not just the visible ones, and skips bundled rows
                            // so bundled songs are never deleted. For example, selecting one
                            // bundled row, one remote-only row and one imported row deletes just
                            // the imported song, because the remote-only row has no local song to
                            // map.
                            val removed = rows.filter { confirmed.keys.contains(it.key) && !it.bundled }
                            val removedLocal = removed.mapNotNull { it.local }
                            // Imported songs are deleted by id. The network is told the chart ids
                            // of the removed songs, and songs without a chartId are left out of
                            // that list.
                            songPractice.deleteImportedSongs(removedLocal.map { it.id }.toSet())
                            network.removed(removedLocal.mapNotNull { it.chartId })
                        }
                    }
                    selected = emptySet()
                }) { Text(stringResource(when {
                    replacement != null -> R.string.library_update
                    confirmed.kind == SongLibraryScope.ALL -> R.string.library_remove_file
                    else -> R.string.library_confirm
                })) } },
                dismissButton = { TextButton(onClick = { confirmation = null }) { Text(stringResource(R.string.cancel)) } },
            )
        }

        // The invitation to import the official songs; "later" marks it handled like import does.
        if (invitation.showsPrompt) {
            AlertDialog(
                onDismissRequest = officialSongInvitation::chooseLater,
                title = { Text(stringResource(R.string.official_song_import_title)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.official_song_network_reminder))
                        if (invitation.hasSongs) Text(stringResource(R.string.official_song_replacement))
                        Text(stringResource(R.string.official_song_later_entry))
                    }
                },
                confirmButton = {
                    TextButton(onClick = { officialSongInvitation.chooseImport() }) {
                        Text(stringResource(R.string.official_song_import))
                    }
                },
                dismissButton = {
                    TextButton(onClick = officialSongInvitation::chooseLater) {
                        Text(stringResource(R.string.official_song_cancel))
                    }
                },
            )
        }

        // The URL dialog is closed before the import starts, so only the import progress reflects
        // the work from then on.
        if (urlImport) {
            SongUrlImportDialog(
                onDismiss = { urlImport = false },
                onImport = { url -> urlImport = false; songPractice.importSongsFromUrl(url) },
            )
        }
    }
}

/**
 * Draws one library row. A tap calls onOpen and a long press opens a per-row menu, and enabled
 * false turns off both gestures and the buttons.
 */
@Composable
private fun UnifiedSongRow(
    row: D15LibraryRow,
    favorite: Boolean,
    managing: Boolean,
    selected: Boolean,
    enabled: Boolean,
    onToggleFavorite: () -> Unit,
    onOpen: () -> Unit,
    onUpdate: (() -> Unit)?,
    onRemove: () -> Unit,
    onRemoveRecent: () -> Unit,
) {
    // Menu state is remembered per row under the LazyColumn item key.
    var menu by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(enabled = enabled, onClick = onOpen, onLongClick = { menu = true }),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox calls onOpen, which in manage mode toggles this row's selection, so the
            // checkbox and a tap on the row behave the same.
            if (managing) Checkbox(checked = selected, enabled = enabled, onCheckedChange = { onOpen() })
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(row.item.title, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.titleSmall)
                // A blank or null artist is left out instead of showing an empty line.
                row.item.artist?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The downloaded label marks rows that are playable but not bundled.
                if (row.playable && !row.bundled) {
                    Text(
                        stringResource(R.string.library_downloaded),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The favorite button is hidden in manage mode, but the long-press menu still offers
            // the same toggle.
            if (!managing) IconButton(enabled = enabled, onClick = onToggleFavorite) { FavoriteIconContent(favorite)() }
            // Remove and remove-from-recent are offered for every row. The confirmation handler
            // skips bundled rows when deleting files.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { FavoriteMenuLabel(favorite) },
                    onClick = { menu = false; onToggleFavorite() },
                )
                onUpdate?.let { update ->
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.library_update)) },
                        onClick = { menu = false; update() },
                    )
                }
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.library_remove_file)) },
                    onClick = { menu = false; onRemove() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.library_remove_recent)) },
                    onClick = { menu = false; onRemoveRecent() },
                )
            }
        }
    }
}

/** The catalog's footer: asks the online library for its next page. */
@Composable
private fun LoadMoreRow(library: D15OnlineLibrary.State, network: D15OnlineLibrary, controlsLocked: Boolean) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TextButton(enabled = !controlsLocked && !library.loading, onClick = network::more) {
            Text(stringResource(if (library.loading) R.string.library_loading else R.string.library_load_more))
        }
    }
}

/** Asks for an https link to a song file or archive; import is offered only for a link the rules accept. */
@Composable
private fun SongUrlImportDialog(onDismiss: () -> Unit, onImport: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val valid = runCatching { SongImportRules.validatedRemoteUri(text) }.isSuccess
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.library_import_url)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.library_import_url_detail), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.library_import_url_label)) },
                    placeholder = { Text(stringResource(R.string.library_import_url_example)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                TextButton(onClick = { clipboard.getText()?.let { text = it.text.trim() } }) {
                    Text(stringResource(R.string.library_paste))
                }
                Text(
                    stringResource(R.string.library_privacy_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = { onImport(text.trim()) }) { Text(stringResource(R.string.official_song_import)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
