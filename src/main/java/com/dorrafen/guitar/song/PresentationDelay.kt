/*
 * Default presentation wait: suspends for 600 milliseconds.
 */
package com.dorrafen.guitar.song

import kotlinx.coroutines.delay

internal class PresentationDelay : suspend () -> Unit {
    override suspend fun invoke() { delay(600) }
}
