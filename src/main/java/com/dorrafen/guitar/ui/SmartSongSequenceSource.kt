/*
 * Draws smart song sequence numbers from the same nextBoardSequence counter.
 */
package com.dorrafen.guitar.ui

private class SmartSongSequenceSource(
    private val model: AppViewModel,
) : () -> Int {
    override fun invoke(): Int = model.nextBoardSequence()
}
