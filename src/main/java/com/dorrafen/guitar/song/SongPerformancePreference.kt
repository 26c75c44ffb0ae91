/*
 * Holds a song's tempo, capo, play style, rhythm and two guitar pitch corrections, and converts
 * them to and from a JSON object. toJson writes numbers only, and fromJson reads them back with
 * defaults and range limits, so a missing or out-of-range key still loads as a usable preference.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.midi.HardwarePlayStyle
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.song.accompaniment.SmartSongGuitarPitchCorrection
import com.dorrafen.guitar.song.accompaniment.SongGuitarPitchCorrections
import org.json.JSONObject

data class SongPerformancePreference(
    val bpm: Int,
    val capo: Int,
    val style: HardwarePlayStyle,
    val rhythm: HardwareRhythmPattern,
    val guitarPitch: SongGuitarPitchCorrections = SongGuitarPitchCorrections()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("bpm", bpm)
        put("capo", capo)
        // Saved as the enum position, so reordering HardwarePlayStyle entries changes which style
        // an existing saved object loads as.
        put("style", style.ordinal)
        // fromJson maps this back through HardwareRhythmPattern.fromCC, and a value with no match
        // loads as STANDARD.
        put("rhythm", rhythm.ccValue)
        put("sourceGuitarPitchCorrection", guitarPitch.source)
        put("customGuitarPitchCorrection", guitarPitch.custom)
    }

    companion object {
        /**
         * A bpm of 200 loads as 180 and a missing bpm as 75. Capo is kept within 0 to 12, and a
         * style index outside the entries becomes ARPEGGIO.
         */
        fun fromJson(value: JSONObject): SongPerformancePreference =
            SongPerformancePreference(
                bpm = value.optInt("bpm", 75).coerceIn(40, 180),
                capo = value.optInt("capo", 0).coerceIn(0, 12),
                style = HardwarePlayStyle.entries.getOrNull(value.optInt("style", 0))
                    ?: HardwarePlayStyle.ARPEGGIO,
                rhythm = HardwareRhythmPattern.fromCC(value.optInt("rhythm", 0))
                    ?: HardwareRhythmPattern.STANDARD,
                guitarPitch = SongGuitarPitchCorrections(
                    source = SmartSongGuitarPitchCorrection.clamp(
                        value.optInt(
                            "sourceGuitarPitchCorrection",
                            0
                        )
                    ),
                    custom = SmartSongGuitarPitchCorrection.clamp(
                        value.optInt(
                            "customGuitarPitchCorrection",
                            0
                        )
                    )
                )
            )
    }
}
