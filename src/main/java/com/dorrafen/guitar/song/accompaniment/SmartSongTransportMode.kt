/*
 * Transport modes passed to begin and reported in freeze snapshots.
 */
package com.dorrafen.guitar.song.accompaniment

enum class SmartSongTransportMode { AUTOMATIC, FOLLOW }
