/*
 * Plays two short asset sounds, one for a lost connection and one for a ready connection, through
 * one MediaPlayer at a time, and defers to a shared audio session coordinator. connection() tracks
 * the current transport token and asks the gate whether a lost-connection cue is due, while
 * ready() asks the gate before flashing and playing. The instance registers with the coordinator
 * when it is built, so close() must be called to unregister it. Focus loss blocks cues until focus
 * returns, resumeForeground() is called or the transport token changes.
 */
package com.dorrafen.guitar.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.dorrafen.guitar.midi.D15ConnectionCueGate

internal class D15ConnectionFeedback(private val context: Context) : AppAudioSessionClient {
    private val gate = D15ConnectionCueGate()
    private val coordinator = AppAudioSessionCoordinator.get(context)
    private var player: MediaPlayer? = null
    private var transport: String? = null
    /**
     * Set only by FocusLost; while it is true, play() releases any current sound and returns
     * without starting a new one.
     */
    private var focusBlocked = false

    init {
        coordinator.register(this)
    }

    fun connection(token: String?, announceDisconnect: Boolean) {
        // Any token change, including to or from null, ends a cue left over from the old transport
        // and lifts the focus block.
        if (token != transport) {
            stop()
            focusBlocked = false
        }
        transport = token
        if (gate.connectionChanged(token) && announceDisconnect) {
            play("ConnectionLost.wav")
        } else if (token == null) {
            stop()
        }
    }

    fun ready(token: String?, flash: () -> Unit) {
        // flash() runs before play(), so the flash still happens when play() then gives up because
        // of focus or the coordinator.
        if (!gate.takeReady(token)) return
        flash()
        play("ConnectionReady.wav")
    }

    private fun play(asset: String) {
        // Releasing first keeps at most one player alive at any time.
        stop()
        if (focusBlocked) return
        if (!coordinator.activatePlayback(this)) return
        try {
            val next = MediaPlayer()
            // The player is stored before setup so that the catch block's stop() also releases a
            // half-built player.
            player = next
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            context.assets.openFd(asset).use {
                next.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            next.setVolume(0.5f, 0.5f)
            // The identity check keeps a callback from an older player from stopping the current
            // one.
            next.setOnCompletionListener { if (player === it) stop() }
            next.setOnErrorListener { errored, _, _ ->
                if (player === errored) stop()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            next.prepare()
            next.start()
        } catch (e: Exception) {
            stop()
        }
    }

    fun resumeForeground() {
        focusBlocked = false
    }

    fun stop() {
        player?.release()
        player = null
        // The coordinator is told to deactivate even when no player was held.
        coordinator.deactivatePlayback(this)
    }

    override fun onAudioSessionEvent(event: AppAudioSessionEvent) {
        when (event) {
            is AppAudioSessionEvent.FocusLost -> { focusBlocked = true; stop() }
            AppAudioSessionEvent.FocusGained -> focusBlocked = false
            is AppAudioSessionEvent.OutputRouteChanged -> stop()
        }
    }

    /**
     * This pairs with the register() call in init.
     */
    fun close() {
        stop()
        coordinator.unregister(this)
    }
}
