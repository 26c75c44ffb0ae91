/*
 * There are three feedback outcomes: no feedback yet, correct, or wrong.
 */
package com.dorrafen.guitar.song

enum class SongFeedbackStatus {
    NONE,
    CORRECT,
    WRONG
}
