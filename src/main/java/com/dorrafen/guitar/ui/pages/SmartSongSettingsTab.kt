/*
 * Defines three settings tabs, each carrying the title text shown for it.
 */
package com.dorrafen.guitar.ui.pages

internal enum class SmartSongSettingsTab(val title: String) {
    PERFORMANCE("演奏"),
    ACCOMPANIMENT("伴奏"),
    DISPLAY("谱面")
}
