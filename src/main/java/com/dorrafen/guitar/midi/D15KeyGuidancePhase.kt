/*
 * Guidance phase; value is the last byte of a key frame, with 0 meaning no hint.
 */
package com.dorrafen.guitar.midi

enum class D15KeyGuidancePhase(val value: Int) {
    PREVIEW(1),
    REQUIRED(2)
}
