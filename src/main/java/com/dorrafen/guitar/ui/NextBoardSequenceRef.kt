/*
 * File-private adapter that calls viewModel.nextBoardSequence() afresh on every () -> Int invoke.
 */
package com.dorrafen.guitar.ui

private class NextBoardSequenceRef(private val viewModel: AppViewModel) : () -> Int {
    override fun invoke(): Int = viewModel.nextBoardSequence()
}
