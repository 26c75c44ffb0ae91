package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15DeviceSettingsSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to read(). The receiver must be a D15DeviceSettingsSession, or the cast throws.
 */
internal class GuitarEqReadAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, D15DeviceSettingsSession::class.java, "read", "read()V", 0), () -> Unit {
    public override fun invoke() {
        this.callRead()
    }

    public fun callRead() {
        (receiver as D15DeviceSettingsSession<*>).read()
    }
}
