/*
 * Draws board settings sequence numbers from nextBoardSequence, which key guidance and smart song
 * also use.
 */
package com.dorrafen.guitar.ui

private class BoardSettingsSequenceSource(
    private val model: AppViewModel,
) : () -> Int {
    override fun invoke(): Int = model.nextBoardSequence()
}
