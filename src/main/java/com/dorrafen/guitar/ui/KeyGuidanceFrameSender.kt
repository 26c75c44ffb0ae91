/*
 * Passes each key guidance frame unchanged to the model's sendIdentityFrame.
 */
package com.dorrafen.guitar.ui

private class KeyGuidanceFrameSender(
    private val model: AppViewModel,
) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) {
        model.sendIdentityFrame(frame)
    }
}
