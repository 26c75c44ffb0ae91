/*
 * Holds the feedback light settings with a range check, plus display names and descriptions for
 * the ripple modes.
 */
package com.dorrafen.guitar.midi

data class D15FeedbackValues(
    val keys: Int = 50,
    val idle: Int = 25,
    val welcome: Int = 70,
    val flags: Int = 3,
    val ripple: Int = 5,
) {
    val valid: Boolean
        get() = keys in 0..100 && idle in 1..100 && welcome in 0..100 && flags in 0..3 && ripple in 0..5

    companion object {
        /**
         * Both lists have six entries, matching the six values 0..5 that ripple accepts.
         */
        val rippleNames = listOf("仅按键", "邻键柔光", "纵向波浪", "纵横扩散", "全板扩散", "柔和涟漪")
        val rippleDescriptions = listOf(
            "只有按下的键亮起；智能谱提示灯照常显示。",
            "带动同列相邻的按键灯。",
            "沿同一列向上下扩散。",
            "沿同一列及另一列的同行扩散。",
            "从按键向整块面板扩散。",
            "向周围渐亮渐暗，过渡更柔和。",
        )
    }
}
