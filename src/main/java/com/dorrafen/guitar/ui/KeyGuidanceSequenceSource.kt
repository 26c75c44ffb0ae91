/*
 * Draws key guidance sequence numbers from the same nextBoardSequence counter that board settings
 * use.
 */
package com.dorrafen.guitar.ui

private class KeyGuidanceSequenceSource(
    private val model: AppViewModel,
) : () -> Int {
    override fun invoke(): Int = model.nextBoardSequence()
}
