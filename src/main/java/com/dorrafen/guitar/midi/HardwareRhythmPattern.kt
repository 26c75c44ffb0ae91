/*
 * Defines the eight rhythm patterns the hardware can select, each with a control-change value from
 * 0 to 7 and Chinese display text. The text gives the strum order (down, up or rest per step), the
 * pick order and when the pattern suits a song. fromCC turns a received value back into a pattern,
 * and PickPatterns pairs each entry with its numeric pick sequence.
 */
package com.dorrafen.guitar.midi

enum class HardwareRhythmPattern(
    val ccValue: Int,
    val displayName: String,
    val strumTip: String,
    val pickTip: String,
    val suitableTip: String,
) {
    STANDARD(
        ccValue = 0,
        displayName = "基础四拍",
        strumTip = "下 空 下 上 空 上 下 上",
        pickTip = "根 3弦 2弦 3弦 1弦 3弦 2弦 3弦",
        suitableTip = "最通用的四拍弹唱，中慢速主歌/副歌都能先试。",
    ),
    STEADY_SLOW(
        ccValue = 1,
        displayName = "稳定四拍",
        strumTip = "下 空 下 空 下 空 下 空",
        pickTip = "根 3+2弦 3弦 3+2弦 根 2+1弦 2弦 2+1弦",
        suitableTip = "慢歌铺底、情绪比较稳的段落，适合不想太跳的伴奏。",
    ),
    BRIGHT_EIGHTH(
        ccValue = 2,
        displayName = "八分律动",
        strumTip = "下 上 下 上 下 上 下 上",
        pickTip = "根 3弦 2弦 1弦 2弦 3弦 2弦 3弦",
        suitableTip = "速度偏快、需要持续流动感的八分扫弦或练习。",
    ),
    /**
     * The only pattern with six steps instead of eight, for songs in 6/8 or with a triplet feel.
     */
    SIX_EIGHT(
        ccValue = 3,
        displayName = "六八摇摆",
        strumTip = "下 空 上 下 空 上",
        pickTip = "根 3弦 2弦 根 3弦 1弦",
        suitableTip = "6/8 或三连感歌曲，不适合普通 4/4 歌硬套。",
    ),
    FOLK_COMMON(
        ccValue = 4,
        displayName = "民谣律动",
        strumTip = "下 空 下 上 下 上 下 上",
        pickTip = "根 3弦 2弦 3弦 根 3弦 2弦 3弦",
        suitableTip = "民谣弹唱常用型，比基础四拍更满，适合持续推进。",
    ),
    POP_SYNCOPATION(
        ccValue = 5,
        displayName = "切分律动",
        strumTip = "下 空 下 上 空 上 空 上",
        pickTip = "根 3+2弦 3弦 3+2弦 根 3弦 2弦 3弦",
        suitableTip = "带弱拍上扫/切分味道的流行歌，适合轻快但不太满的段落。",
    ),
    CHORUS_PUSH(
        ccValue = 6,
        displayName = "推进律动",
        strumTip = "下 下 下 上 下 下 下 上",
        pickTip = "根 3弦 根 2弦 根 3弦 根 2弦",
        suitableTip = "副歌或情绪上来的段落，下扫推动感更强。",
    ),
    WEAK_UPSTROKE(
        ccValue = 7,
        displayName = "弱拍律动",
        strumTip = "下 空 空 上 下 空 空 上",
        pickTip = "根 空 3弦 2弦 根 空 3弦 2弦",
        suitableTip = "留空比较多、弱拍有上扫点缀的歌曲，适合有呼吸感的伴奏。",
    );

    companion object {
        /**
         * Finds the entry whose ccValue equals the value, or returns null when none does; for
         * example, 8 or -1 gives null. The values 0 to 7 are all distinct, so at most one entry
         * matches.
         */
        fun fromCC(value: Int): HardwareRhythmPattern? =
            entries.firstOrNull { it.ccValue == value }
    }
}
