/*
 * File-private adapter that forwards each (ByteArray) -> Unit frame to
 * viewModel.sendIdentityFrame.
 */
package com.dorrafen.guitar.ui

private class SendIdentityFrameRef(private val viewModel: AppViewModel) : (ByteArray) -> Unit {
    override fun invoke(frame: ByteArray) = viewModel.sendIdentityFrame(frame)
}
