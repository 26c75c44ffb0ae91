/*
 * Atomic counter: advance returns the new value, and isCurrent tells whether a remembered value
 * still matches.
 */
package com.dorrafen.guitar.audio

import java.util.concurrent.atomic.AtomicInteger

class AudioGraphGeneration {
    private val value = AtomicInteger(0)
    fun current(): Int = value.get()
    fun advance(): Int = value.incrementAndGet()
    fun isCurrent(expected: Int): Boolean = value.get() == expected
}
