package com.dorrafen.guitar.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.song.v1Chart
import com.dorrafen.guitar.song.waitUntil
import com.dorrafen.guitar.standin.StandInGuitar
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's parts joined by a real AppViewModel, with the stand-in guitar on the BLE side. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    /**
     * Registering the model in the store lets clear() after each test release what it holds.
     */
    private val model = AppViewModel(context).also { store.put("app", it) }

    @After
    fun clear() = store.clear()

    /** Scans, connects the stand-in (legacy hardware 3) and waits until identity allows it. */
    private fun connect(): StandInGuitar {
        val guitar = StandInGuitar.attach(context)
        model.bleManager.startScan()
        model.bleManager.connect(guitar.address)
        // Callers may rely on identity having allowed the guitar before they act on it.
        waitUntil { model.identity.state.value.allowed }
        return guitar
    }

    @Test
    fun aChordFromTheGuitarReachesTheHardwareState() {
        val guitar = connect()
        guitar.chord(2)
        waitUntil { model.hardware.state.value.currentChordIndex == 2 }
        assertEquals("Em", model.hardware.state.value.currentChordName)
    }

    @Test
    fun midiFromATransportThatIsNotActiveIsIgnored() {
        connect()
        // BLE is the active transport; a chord arriving on the USB side changes nothing.
        model.usbMIDIManager.onMIDIMessage!!(0xBF, 47, 3)
        assertNull(model.hardware.state.value.currentChordIndex)
    }

    @Test
    fun aConnectionReachesIdentityAndTheOTAUpdater() {
        // Before any connection the updater cannot check online.
        assertFalse(model.otaUpdater.canCheckOnline)
        connect()
        val state = model.identity.state.value
        assertEquals("BLE" to 3, state.transport to state.firmware?.hardware)
        assertEquals("D4:15:00:00:00:03", state.mac)
        assertTrue(model.otaUpdater.canCheckOnline)

        // The link going down reaches both again.
        model.bleManager.disconnect()
        // Waiting on identity first ensures the disconnect has propagated before the updater is
        // checked.
        waitUntil { !model.identity.state.value.allowed }
        assertFalse(model.otaUpdater.canCheckOnline)
    }

    @Test
    fun openingASongPreparesItsAccompaniment() {
        // A one-note melody with an empty drums track is the smallest performance for which melody
        // is reported available.
        val performance = """{"format":"d15.performance.v1","sourceBpm":90,"ticksPerBeat":480,"totalTicks":3840,
            "performanceBeatOffset":0,"performanceBeatsPerTimelineBeat":1,"tracks":{
            "melody":{"program":0,"notes":[{"tick":0,"durationTicks":480,"note":60,"velocity":100}]},
            "drums":{"program":0,"notes":[]}}}"""
        val file = File(context.cacheDir, "smart.json")
            .apply { writeText(v1Chart("Smart").trimEnd('}') + ""","performance":$performance}""") }
        model.songPractice.importSongsFromUris(listOf(Uri.fromFile(file)))
        waitUntil { model.songPractice.importedSongs.value.isNotEmpty() }
        // Importing alone does not prepare the accompaniment; only opening the song does.
        assertFalse(model.smartSongAccompaniment.isAvailable)

        assertTrue(model.songPractice.openSong(model.songPractice.importedSongs.value.single()))
        waitUntil { model.smartSongAccompaniment.isAvailable }
        assertTrue(model.smartSongAccompaniment.availableTracks.value!!.melody)
        // Closing the song shuts the accompaniment down.
        model.songPractice.clearSong()
        waitUntil { !model.smartSongAccompaniment.isAvailable }
        assertNull(model.smartSongAccompaniment.availableTracks.value)
    }

    @Test
    fun aPhoneTailChoiceGoesToTheGuitarAndIsKept() {
        val guitar = connect()
        // The first wait lets the tail state the connection starts with settle before the phone
        // tail is chosen.
        waitUntil { !model.tailModes.state.value.pending }
        model.tailModes.selectPhone(true)
        assertTrue(model.tailModes.state.value.pending)
        // Hardware 3 gets the guitar bit off on the wire; its reply commits the phone tail.
        waitUntil { !model.tailModes.state.value.pending }
        assertEquals(2, guitar.tailFlags)
        assertTrue(model.tailModes.state.value.modes.phone)
        // A fresh AppViewModel already reports the phone tail, so the choice outlives the model
        // that made it. It goes into the store so it is cleared as well.
        assertTrue(AppViewModel(context).also { store.put("next", it) }.tailModes.state.value.modes.phone)
    }
}
