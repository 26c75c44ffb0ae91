/*
 * Plays a board's palette notes through its own D15PaletteVoicePlayer while the board reports
 * support and the user follows it; the follow choice persists in shared preferences. receive
 * records support and preset from each frame and dispatches its event, while note is a direct path
 * in. Every note-on first goes through prepare, which needs mayPlay, no focus block and
 * coordinator activation before preparing the preset. Focus loss blocks playback until FocusGained
 * or resumeForeground, and resetPlayer pairs a player reset with coordinator deactivation.
 */
package com.dorrafen.guitar.audio

import android.content.Context

import com.dorrafen.guitar.midi.D15PaletteFrame
import com.dorrafen.guitar.midi.D15PalettePreset

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class D15BoardPalette(
    context: Context,
    private val mayPlay: () -> Boolean,
    private val stopOriginalNotes: () -> Unit,
    private val requestState: () -> Unit
) {
    data class State(
        val supported: Boolean = false,
        val following: Boolean = true,
        val preset: D15PalettePreset? = null
    )

    /**
     * Following defaults to true when the preference was never written.
     */
    private val prefs = context.getSharedPreferences("D15TailPrefs", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        State(following = prefs.getBoolean("D15.FollowBoardSoundPalette", true))
    )
    val state: StateFlow<State> = _state.asStateFlow()

    private val player = D15PaletteVoicePlayer { key, onReady ->
        SoundFontBackendLoader.load(context, key, onReady)
    }
    private val coordinator = AppAudioSessionCoordinator.get(context)
    private var focusBlocked = false
    val status: StateFlow<String> = player.status
    /**
     * Both a supported board and the follow setting are needed before frames drive the player.
     */
    val uses: Boolean get() = state.value.supported && state.value.following

    fun following(value: Boolean) {
        // Ignored until a board is supported, and when the value does not change.
        if (!state.value.supported || state.value.following == value) return
        _state.value = state.value.copy(following = value)
        prefs.edit().putBoolean("D15.FollowBoardSoundPalette", value).apply()
        // Either switch resets the player and stops the original notes; only enabling prepares
        // again and asks the board for its state.
        resetPlayer()
        stopOriginalNotes()
        if (value) {
            prepare()
            requestState()
        }
    }

    fun resumeForeground() {
        focusBlocked = false
    }

    fun disconnect() {
        resetPlayer()
        focusBlocked = false
        _state.value = state.value.copy(supported = false, preset = null)
    }

    private fun prepare(): Boolean {
        // A false result drops the note-on. Since every note-on calls this, activation is
        // requested each time.
        if (!uses || !mayPlay() || focusBlocked) return false
        val preset = state.value.preset ?: return false
        if (!coordinator.activatePlayback(this)) return false
        player.prepare(preset)
        return true
    }

    fun receive(frame: D15PaletteFrame) {
        val previous = state.value
        val presetChanged = previous.preset != frame.preset
        _state.value = previous.copy(supported = true, preset = frame.preset)
        // The first supported frame, while following and allowed to play, stops the original notes
        // so the board's sound takes over.
        if (!previous.supported && previous.following && mayPlay()) stopOriginalNotes()
        // State still updates from frames that are not played.
        if (!uses) return
        // Event codes: 0 re-prepares on a new preset, 1 note on, 2 note off, 3 stops all notes
        when (frame.event) {
            1 -> {
                // A note-on with velocity 0 is treated as a note-off.
                if (frame.velocity == 0) player.noteOff(frame.note)
                else if (prepare()) player.noteOn(frame.note, frame.velocity)
            }
            2 -> player.noteOff(frame.note)
            3 -> player.stopNotes()
            0 -> if (presetChanged) prepare()
        }
    }

    fun note(note: Int, velocity: Int) {
        if (velocity <= 0) player.noteOff(note) else if (prepare()) player.noteOn(note, velocity)
    }

    fun resetPlayer() {
        player.reset()
        coordinator.deactivatePlayback(this)
    }

    fun onAudioEvent(event: AppAudioSessionEvent) {
        when (event) {
            is AppAudioSessionEvent.FocusLost -> {
                // Any loss blocks notes and resets the player, but only a permanent loss gives up
                // coordinator playback.
                focusBlocked = true
                player.reset()
                if (event.kind == AudioFocusLossKind.PERMANENT) coordinator.deactivatePlayback(this)
            }
            AppAudioSessionEvent.FocusGained -> focusBlocked = false
            is AppAudioSessionEvent.OutputRouteChanged -> resetPlayer()
        }
    }
}
