package com.dorrafen.guitar.song.accompaniment

import android.content.SharedPreferences
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SharedPreferences.getBoolean. p2 is returned when the key is absent.
 */
internal class GetBooleanReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        SharedPreferences::class.java,
        "getBoolean",
        "getBoolean(Ljava/lang/String;Z)Z",
        0,
    ),
    Function2<String?, Boolean, Boolean> {
    override fun invoke(p1: String?, p2: Boolean): Boolean = (receiver as SharedPreferences).getBoolean(p1, p2)
}
