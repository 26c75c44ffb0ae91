package com.dorrafen.guitar.song

/**
 * Ignores both arguments and returns Unit without suspending.
 */
private suspend fun ignoreFallbackActivation(input: String, epoch: Int) = Unit
