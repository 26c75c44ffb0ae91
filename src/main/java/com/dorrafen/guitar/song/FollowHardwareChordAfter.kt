/*
 * Waits the given milliseconds, then advances the follow beat on the controller.
 */
package com.dorrafen.guitar.song

import kotlinx.coroutines.delay

internal suspend fun SongPracticeController.followHardwareChordAfter(waitMillis: Long) {
    delay(waitMillis)
    updateFollowBeat()
}
