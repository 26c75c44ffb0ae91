package com.dorrafen.guitar.song.accompaniment

import android.content.SharedPreferences
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SharedPreferences.getFloat. p2 is the default, and a non-float value under
 * the key throws ClassCastException.
 */
internal class GetFloatReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        SharedPreferences::class.java,
        "getFloat",
        "getFloat(Ljava/lang/String;F)F",
        0,
    ),
    Function2<String?, Float, Float> {
    override fun invoke(p1: String?, p2: Float): Float = (receiver as SharedPreferences).getFloat(p1, p2)
}
