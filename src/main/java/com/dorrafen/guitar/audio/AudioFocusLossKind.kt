/*
 * Kinds of focus loss; D15BoardPalette deactivates playback only on PERMANENT.
 */
package com.dorrafen.guitar.audio

enum class AudioFocusLossKind {
    TRANSIENT,
    CAN_DUCK,
    PERMANENT
}
