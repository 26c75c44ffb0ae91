/*
 * Outcomes AudioLifecycleRecoveryPolicy.decide picks for each AudioLifecycleEvent.
 */
package com.dorrafen.guitar.audio

enum class AudioLifecycleDecision {
    KEEP_RUNNING,
    IGNORE,
    FREEZE_AND_RELEASE_FOR_RECOVERY,
    STOP_AND_RELEASE
}
