/*
 * Gives each rhythm pattern a fixed numeric pick sequence, with forRhythm as the lookup.
 */
package com.dorrafen.guitar.midi

/**
 * 各节奏型的拨弦序列，依次对应 [HardwareRhythmPattern.pickTip]。
 *
 * 编码: -1=根音，-2=空，单个数字=单弦，两位数=两弦同拨。
 */
object PickPatterns {
    /**
     * The codes follow the pickTip tokens in order: 3弦 is 3, 2弦 is 4, 1弦 is 5, and 3+2弦 is 34.
     */
    val standard = listOf(-1, 3, 4, 3, 5, 3, 4, 3)
    val steadySlow = listOf(-1, 34, 3, 34, -1, 45, 4, 45)
    val brightEighth = listOf(-1, 3, 4, 5, 4, 3, 4, 3)
    val sixEight = listOf(-1, 3, 4, -1, 3, 5)
    val folkCommon = listOf(-1, 3, 4, 3, -1, 3, 4, 3)
    val popSyncopation = listOf(-1, 34, 3, 34, -1, 3, 4, 3)
    val chorusPush = listOf(-1, 3, -1, 4, -1, 3, -1, 4)
    val weakUpstroke = listOf(-1, -2, 3, 4, -1, -2, 3, 4)

    /**
     * The when has no else branch, so adding a rhythm entry fails to compile until it gets its own
     * sequence here.
     */
    fun forRhythm(rhythm: HardwareRhythmPattern): List<Int> = when (rhythm) {
        HardwareRhythmPattern.STANDARD -> standard
        HardwareRhythmPattern.STEADY_SLOW -> steadySlow
        HardwareRhythmPattern.BRIGHT_EIGHTH -> brightEighth
        HardwareRhythmPattern.SIX_EIGHT -> sixEight
        HardwareRhythmPattern.FOLK_COMMON -> folkCommon
        HardwareRhythmPattern.POP_SYNCOPATION -> popSyncopation
        HardwareRhythmPattern.CHORUS_PUSH -> chorusPush
        HardwareRhythmPattern.WEAK_UPSTROKE -> weakUpstroke
    }
}
