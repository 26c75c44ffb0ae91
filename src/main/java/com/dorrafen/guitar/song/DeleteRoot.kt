package com.dorrafen.guitar.song

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Null root gives null; false means some files could not be deleted.
 */
internal suspend fun CoroutineScope.deleteRoot(root: File?): Boolean? {
    return root?.deleteRecursively()
}
