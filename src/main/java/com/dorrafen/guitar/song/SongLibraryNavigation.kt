/*
 * Turns a saved anchor id or a scroll fraction into a list index, or null for an empty list.
 */
package com.dorrafen.guitar.song

import kotlin.math.roundToInt

internal object SongLibraryNavigation {
    fun restoredIndex(
        ids: List<String>,
        anchor: String,
        fallback: Int,
    ): Int? {
        if (ids.isEmpty()) return null
        return ids.indexOf(anchor).takeIf { it >= 0 }
            ?: fallback.coerceIn(0, ids.lastIndex)
    }

    fun index(
        fraction: Float,
        count: Int,
    ): Int? {
        if (count <= 0) return null
        val clamped = if (fraction.isFinite()) fraction.coerceIn(0f, 1f) else 0f
        // Example: 0.5 over 5 items gives 2.0, which rounds to index 2.
        return (clamped * (count - 1)).roundToInt()
    }
}
