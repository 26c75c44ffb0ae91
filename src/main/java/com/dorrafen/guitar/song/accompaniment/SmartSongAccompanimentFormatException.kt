/*
 * Signals malformed accompaniment input; IllegalArgumentException handlers also catch it.
 */
package com.dorrafen.guitar.song.accompaniment

class SmartSongAccompanimentFormatException(message: String) : IllegalArgumentException(message)
