package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.audio.SoundFontBackendLoader
import com.dorrafen.guitar.audio.SynthBackend
import com.dorrafen.guitar.audio.SynthLoadRequest
import kotlin.Result
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound two-argument reference to SoundFontBackendLoader.startPrepared. The name and signature
 * string must match that method exactly.
 */
internal class StartPreparedReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        SoundFontBackendLoader::class.java,
        "startPrepared",
        "startPrepared(Lcom/dorrafen/guitar/audio/SynthBackend;Lkotlin/jvm/functions/Function1;)Lcom/dorrafen/guitar/audio/SynthLoadRequest;",
        0,
    ),
    Function2<SynthBackend, (Result<SynthBackend>) -> Unit, SynthLoadRequest> {
    /**
     * The receiver must be a SoundFontBackendLoader, or every call throws ClassCastException.
     */
    override fun invoke(
        p1: SynthBackend,
        p2: (Result<SynthBackend>) -> Unit,
    ): SynthLoadRequest = (receiver as SoundFontBackendLoader).startPrepared(p1, p2)
}
