/*
 * Declares the calls a synth engine must accept for setup, notes, controllers and teardown.
 */
package com.dorrafen.guitar.audio

/**
 * 音源/合成后端抽象。
 *
 * [start] 准备资源，就绪后调用 onReady，失败时调用 onFailure。 [noteOn]/[noteOff] 触发/释放单个音符；
 * [programChange] 切换通道的音色；[controlChange] 发送控制器消息。[stop] 释放资源。
 */
interface SynthBackend {
    fun start(onReady: () -> Unit, onFailure: (String) -> Unit = {})
    fun noteOn(chan: Int, key: Int, vel: Int)
    fun noteOff(chan: Int, key: Int)
    fun programChange(chan: Int, program: Int)
    /**
     * The default accepts only bank 0 as a plain program change and returns false for other banks,
     * so callers know nothing was applied.
     */
    fun selectPreset(chan: Int, bank: Int, program: Int): Boolean {
        if (bank != 0) return false
        programChange(chan, program)
        return true
    }
    fun hasPreset(bank: Int, program: Int): Boolean = true
    fun controlChange(chan: Int, ctrl: Int, value: Int)
    /** 通道弯音轮。 */
    fun pitchBend(chan: Int, value: Int)
    fun stop()
    /** 是否已就绪。 */
    val ready: Boolean
}
