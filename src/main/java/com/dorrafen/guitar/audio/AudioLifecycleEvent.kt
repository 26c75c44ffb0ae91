/*
 * Lifecycle triggers that AudioLifecycleRecoveryPolicy.decide maps to an AudioLifecycleDecision.
 */
package com.dorrafen.guitar.audio

enum class AudioLifecycleEvent {
    APP_BACKGROUNDED,
    MIDI_DEVICE_CHANGED,
    FOCUS_LOST_TRANSIENT,
    FOCUS_LOST_PERMANENT,
    AUDIO_OUTPUT_ROUTE_CHANGED,
    BACKEND_FAILED,
    SONG_EXITED
}
