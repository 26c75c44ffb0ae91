/*
 * Runs an import operation tagged with a generation, so a newer import makes older ones stale.
 */
package com.dorrafen.guitar.song

import java.util.concurrent.CancellationException

internal suspend fun SongPracticeController.runImport(
    operation: suspend () -> Unit,
    generation: Int
) {
    try {
        operation()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A stale run, for example generation 3 while importGeneration is 4, fails silently.
        if (importGeneration == generation) {
            _errorMessage.value = "导入失败：${error.message ?: "无法完成导入"}"
        }
    } finally {
        resetImportProgress(generation)
    }
}

// Only the import that is still current may clear the shared progress state.
private fun SongPracticeController.resetImportProgress(generation: Int) {
    if (importGeneration == generation) {
        _importProgress.value = _importProgress.value.copy(isRunning = false)
        importJob = null
    }
}
