/*
 * fromCC returns the matching style, or null for any CC value other than 0 or 1.
 */
package com.dorrafen.guitar.midi

// D15 硬件和弦弹奏方式（CC 值 0:分解 / 1:扫弦）。
enum class HardwarePlayStyle(val ccValue: Int, val displayName: String) {
    ARPEGGIO(0, "分解"), STRUM(1, "扫弦");
    companion object { fun fromCC(value: Int): HardwarePlayStyle? = entries.firstOrNull { it.ccValue == value } }
}
