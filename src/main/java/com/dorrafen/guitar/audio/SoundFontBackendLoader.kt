/*
 * Builds synth backends on one daemon background thread and returns a SynthLoadRequest. Keys that
 * SoundFonts.isSonivox accepts get a SonivoxBackend, and other keys get a FluidSynthBackend for
 * the resolved sound font file. A key that cannot be resolved throws IllegalArgumentException
 * inside the load block.
 */
package com.dorrafen.guitar.audio

import android.content.Context
import android.media.AudioManager
import java.util.concurrent.Executors

object SoundFontBackendLoader {
    private val loader = SynthBackendLoader(
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "D15-soundfont-load").apply { isDaemon = true }
        },
    )

    fun startPrepared(
        backend: SynthBackend,
        complete: (Result<SynthBackend>) -> Unit,
    ): SynthLoadRequest = loader.load({ backend }, complete)

    fun load(
        context: Context,
        key: String,
        complete: (Result<SynthBackend>) -> Unit,
    ): SynthLoadRequest = loader.load({
        if (SoundFonts.isSonivox(key)) SonivoxBackend() else {
            val path = SoundFonts.resolvePath(context, key)
                ?: throw IllegalArgumentException("所选音源已不可用")
            // The output buffer size property comes back as a string; when it is missing or cannot
            // be parsed, 0 is passed on.
            val framesPerBurst = context.getSystemService(AudioManager::class.java)
                ?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                ?.toIntOrNull()
                ?: 0
            FluidSynthBackend(path, framesPerBurst)
        }
    }, complete)
}
