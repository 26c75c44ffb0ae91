/*
 * Carries follow-mode guidance; the default has no hint, no current key, level 0 and every flag
 * off.
 */
package com.dorrafen.guitar.midi

data class D15FollowGuidance(
    val hint: D15KeyGuidanceHint? = null,
    val currentKey: Int? = null,
    val currentLevel: Int = 0,
    val decorations: Boolean = false,
    val arpeggioCue: Boolean = false,
    val autoFullBlockOnTap: Boolean = false,
)
