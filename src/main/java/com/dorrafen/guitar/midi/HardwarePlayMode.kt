package com.dorrafen.guitar.midi

// D15 硬件弹奏模式（CC 值 0:一键 / 1:双手 / 2:单音）。
enum class HardwarePlayMode(val ccValue: Int, val displayName: String) {
    AUTO(0, "一键弹奏"), MANUAL(1, "双手弹奏"), SINGLE(2, "单音");
    /**
     * Returns null for a CC value with no entry, such as 3.
     */
    companion object { fun fromCC(value: Int): HardwarePlayMode? = entries.firstOrNull { it.ccValue == value } }
}
