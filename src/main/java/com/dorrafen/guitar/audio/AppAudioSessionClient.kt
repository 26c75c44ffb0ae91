package com.dorrafen.guitar.audio

/**
 * Registered with AppAudioSessionCoordinator to hear audio focus and output-route changes.
 */
interface AppAudioSessionClient {
    fun onAudioSessionEvent(event: AppAudioSessionEvent)
}
