package com.dorrafen.guitar.ui

/**
 * Forwards a batch of OTA frames and a transport name to the model and returns its Boolean result.
 */
private class OtaFrameSender(
    private val model: AppViewModel,
) : (List<ByteArray>, String) -> Boolean {
    override fun invoke(frames: List<ByteArray>, transport: String): Boolean =
        model.sendOTAFrames(frames, transport)
}
