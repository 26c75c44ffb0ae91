/*
 * Builds the app's top-level screen: a header with page tabs and a Bluetooth button, a body that
 * swaps between the hardware, songs and charts pages, and overlays drawn after the Scaffold.
 * Remembered local state (selected page, sheet flag, open chart document) and the view model's
 * active song together decide which overlay is shown. The same state yields
 * librarySurfaceAvailable, which is pushed to the view model after each composition and reset to
 * false on disposal. It also yields the flag that enables the app-update host.
 */
package com.dorrafen.guitar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorrafen.guitar.chart.ChartDocument
import com.dorrafen.guitar.ui.pages.BLEDeviceSheet
import com.dorrafen.guitar.ui.pages.ChartPage
import com.dorrafen.guitar.ui.pages.ControlPage
import com.dorrafen.guitar.ui.pages.FirmwareUpdateProgress
import com.dorrafen.guitar.ui.pages.FullScreenChartViewer
import com.dorrafen.guitar.ui.pages.SongPage
import com.dorrafen.guitar.ui.pages.SongPlayerFullScreen
import com.dorrafen.guitar.ui.pages.rememberSongLibraryBrowseState

import kotlinx.coroutines.launch

@Composable
fun MainScreen(viewModel: AppViewModel) {
    // The page starts at HARDWARE, and tab taps change it only through the header's onPageSelected
    // callback.
    var selectedPage by remember { mutableStateOf(MainPage.HARDWARE) }
    var showBLESheet by remember { mutableStateOf(false) }
    var selectedChartDoc by remember { mutableStateOf<ChartDocument?>(null) }
    // The list state is hoisted here because SongPage leaves composition when another tab is
    // selected, so its scroll position survives tab switches; the header also needs it to scroll
    // back to the top.
    val songListState = rememberLazyListState()
    val songLibraryBrowse = rememberSongLibraryBrowseState()
    val scope = rememberCoroutineScope()
    // A non-null song means the full-screen player is open, and clearing it in the view model
    // removes the dialog on the next recomposition.
    val activeSong by viewModel.songPractice.song.collectAsState()

    // This is true only when nothing covers the library: no BLE sheet, no open chart and no
    // playing song. For example, opening the BLE sheet makes it false. The selected tab is not
    // considered.
    val librarySurfaceAvailable =
        !showBLESheet && selectedChartDoc == null && activeSong == null

    Scaffold(
        topBar = {
            val bleConnected by viewModel.bleManager.isConnected.collectAsState()
            val usbConnected by viewModel.usbMIDIManager.isConnected.collectAsState()
            AppHeader(
                title = "D15 吉他",
                selectedPage = selectedPage,
                onPageSelected = { page ->
                    // 已在歌库时再点歌库，柔滚到顶
                    if (page == MainPage.SONGS && selectedPage == MainPage.SONGS) {
                        // animateScrollToItem suspends, so it runs in the remembered scope; the
                        // selected page stays SONGS.
                        scope.launch { songListState.animateScrollToItem(0) }
                    } else {
                        selectedPage = page
                    }
                },
                bleConnected = bleConnected,
                usbConnected = usbConnected,
                onBLEClick = { showBLESheet = true }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only the selected page is composed; the other pages leave composition.
            when (selectedPage) {
                MainPage.HARDWARE -> ControlPage(viewModel)
                MainPage.SONGS -> SongPage(
                    viewModel,
                    songListState,
                    songLibraryBrowse,
                    librarySurfaceAvailable
                )
                // Choosing a chart stores its document, which opens the full-screen viewer below.
                MainPage.CHARTS -> ChartPage(viewModel) { selectedChartDoc = it }
            }
        }
    }

    // Declared after the Scaffold so it sits above the pages; dismissing clears the flag, which
    // also makes librarySurfaceAvailable true again when no other overlay is open.
    if (showBLESheet) {
        BLEDeviceSheet(viewModel = viewModel, onDismiss = { showBLESheet = false })
    }

    // The viewer stays open while a document is held, and onClose clears it.
    selectedChartDoc?.let { doc ->
        FullScreenChartViewer(
            document = doc,
            viewModel = viewModel,
            onClose = { selectedChartDoc = null }
        )
    }

    // SideEffect runs after every successful composition, so the view model always receives the
    // latest value, even when it repeats.
    SideEffect {
        viewModel.setLibrarySurfaceAvailable(librarySurfaceAvailable)
    }
    // Keyed on viewModel, so leaving composition or swapping the view model sets the flag to
    // false, and a stale true is not left behind.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.setLibrarySurfaceAvailable(false)
        }
    }
    // closeSong stops the timeline before clearing the song. Back press reaches it through
    // onDismissRequest, and the player's own close button reaches it through onClose.
    activeSong?.let { song ->
        val closeSong: () -> Unit = {
            viewModel.songPractice.stopTimeline()
            viewModel.songPractice.clearSong()
        }
        // 点遮罩不关播放器
        Dialog(
            onDismissRequest = closeSong,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            SongPlayerFullScreen(
                viewModel = viewModel,
                song = song,
                onClose = closeSong
            )
        }
    }

    // Both hosts are composed on every pass, whatever page or overlay is showing.
    ConnectionIssue(viewModel)
    FirmwareUpdateProgress(viewModel)
    // 主页且无弹层时可触发
    AppUpdateHost(
        viewModel = viewModel,
        active = (
            selectedPage == MainPage.HARDWARE
                && activeSong == null
                && selectedChartDoc == null
                && !showBLESheet
        )
    )
}

/**
 * Stateless header: it shows the title row with the Bluetooth button and the tab control, and
 * reports tab choices to the caller instead of changing the page itself.
 */
@Composable
private fun AppHeader(
    title: String,
    selectedPage: MainPage,
    onPageSelected: (MainPage) -> Unit,
    bleConnected: Boolean,
    usbConnected: Boolean,
    onBLEClick: () -> Unit
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = D15Ui.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall
                )
                // The weighted spacer pushes the Bluetooth button to the row's end.
                Spacer(Modifier.weight(1f))
                D15IconAction(
                    onClick = onBLEClick,
                    container = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
                ) {
                    // The icon shape and its tint both switch on bleConnected alone.
                    Icon(
                        imageVector = if (bleConnected) Icons.Filled.Bluetooth else Icons.Filled.BluetoothDisabled,
                        contentDescription = "蓝牙连接",
                        tint = if (bleConnected) Color(0xFF00DDFF) else Color(0xFF888888),
                        modifier = Modifier.size(19.dp)
                    )
                }
            }
            // Labels, the selected index and the chosen page all come from MainPage.entries, so
            // the segment at position i always maps to entries[i].
            D15SegmentedControl(
                options = MainPage.entries.map { it.title },
                selectedIndex = MainPage.entries.indexOf(selectedPage),
                onSelect = { onPageSelected(MainPage.entries[it]) },
                modifier = Modifier.padding(bottom = 10.dp),
                titleSize = 12.sp
            )
        }
    }
}
