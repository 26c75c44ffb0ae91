/*
 * Fixed table from each lifecycle event to one decision: transient focus loss and route change
 * freeze, final events stop. The when is exhaustive, so a new event must be mapped to compile.
 */
package com.dorrafen.guitar.audio

object AudioLifecycleRecoveryPolicy {
    fun decide(event: AudioLifecycleEvent): AudioLifecycleDecision = when (event) {
        AudioLifecycleEvent.APP_BACKGROUNDED -> AudioLifecycleDecision.KEEP_RUNNING
        AudioLifecycleEvent.MIDI_DEVICE_CHANGED -> AudioLifecycleDecision.IGNORE
        AudioLifecycleEvent.FOCUS_LOST_TRANSIENT,
        AudioLifecycleEvent.AUDIO_OUTPUT_ROUTE_CHANGED -> AudioLifecycleDecision.FREEZE_AND_RELEASE_FOR_RECOVERY
        AudioLifecycleEvent.FOCUS_LOST_PERMANENT,
        AudioLifecycleEvent.BACKEND_FAILED,
        AudioLifecycleEvent.SONG_EXITED -> AudioLifecycleDecision.STOP_AND_RELEASE
    }
}
