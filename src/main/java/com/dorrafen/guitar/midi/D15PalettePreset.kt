/*
 * Lists the bank and program pairs that a palette frame may name, each with a display name. Each
 * preset also derives a substitute bank and a sound font key from its bank.
 */
package com.dorrafen.guitar.midi

import com.dorrafen.guitar.audio.SoundFonts

data class D15PalettePreset(val bank: Int, val program: Int, val name: String) {
    /**
     * Bank 64 maps to 0 and every other bank passes unchanged, so (64, 18) gives bank 0.
     */
    val phoneBank: Int get() = if (bank == 64) 0 else bank
    /**
     * Only bank 64 gets the default key; all others, including 120, get the accompaniment key.
     */
    val soundFont: String get() = if (bank == 64) SoundFonts.DEFAULT_KEY else SoundFonts.ACCOMPANIMENT_DEFAULT_KEY

    companion object {
        /**
         * Lookups take the first entry matching both bank and program.
         */
        val all = listOf(
            D15PalettePreset(64, 18, "Filtered Gtr"), D15PalettePreset(64, 0, "FG460s Pure Gtr"),
            D15PalettePreset(64, 1, "FG460s Mega Gtr"), D15PalettePreset(64, 5, "Equalized Guitar"),
            D15PalettePreset(64, 17, "Stabilized Gtr"), D15PalettePreset(0, 26, "\u7235\u58eb\u5409\u4ed6"),
            D15PalettePreset(0, 25, "\u94a2\u5f26\u5409\u4ed6"), D15PalettePreset(0, 29, "\u8fc7\u8f7d\u5409\u4ed6"),
            D15PalettePreset(0, 32, "Bass"), D15PalettePreset(0, 105, "Banjo"),
            D15PalettePreset(120, 0, "\u6807\u51c6\u9f13\u7ec4"), D15PalettePreset(0, 122, "\u6d77\u6d6a"),
            D15PalettePreset(0, 123, "\u9e1f\u9e23"), D15PalettePreset(0, 124, "\u7535\u8bdd"),
            D15PalettePreset(0, 125, "\u76f4\u5347\u673a"), D15PalettePreset(0, 126, "\u638c\u58f0"),
            D15PalettePreset(0, 127, "\u67aa\u58f0"), D15PalettePreset(5, 125, "\u8b66\u7b1b"),
            D15PalettePreset(5, 126, "\u811a\u6b65"), D15PalettePreset(1, 122, "\u96e8\u58f0"),
            D15PalettePreset(4, 122, "\u6eaa\u6d41"), D15PalettePreset(5, 122, "\u6c14\u6ce1"),
            D15PalettePreset(12, 122, "\u767d\u566a\u97f3")
        )
    }
}
