package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15DeviceSettingsSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to save(). The receiver must be a D15DeviceSettingsSession, or the cast throws.
 */
internal class GuitarEqSaveAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, D15DeviceSettingsSession::class.java, "save", "save()V", 0), () -> Unit {
    public override fun invoke() {
        this.callSave()
    }

    public fun callSave() {
        (receiver as D15DeviceSettingsSession<*>).save()
    }
}
