/*
 * Events the app audio session reports: lost focus with its kind, regained focus, and output
 * device types added or removed.
 */
package com.dorrafen.guitar.audio

sealed interface AppAudioSessionEvent {
    data class FocusLost(val kind: AudioFocusLossKind) : AppAudioSessionEvent
    data object FocusGained : AppAudioSessionEvent
    data class OutputRouteChanged(
        val addedDeviceTypes: Set<Int>,
        val removedDeviceTypes: Set<Int>
    ) : AppAudioSessionEvent
}
