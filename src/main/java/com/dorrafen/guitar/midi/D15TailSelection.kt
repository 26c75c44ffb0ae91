/*
 * Holds guitar and phone tail choices; flags packs them as bit values 1 and 2.
 */
package com.dorrafen.guitar.midi

data class D15TailSelection(
    val guitar: Boolean = true,
    val phone: Boolean = false,
) {
    val flags: Int get() = (if (guitar) 1 else 0) or (if (phone) 2 else 0)
}
