/*
 * Names a chart's accompaniment asset and which of its tracks exist.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongAccompanimentDescriptor(
    val chartId: String,
    val assetName: String,
    val availability: SmartSongTrackAvailability
)
