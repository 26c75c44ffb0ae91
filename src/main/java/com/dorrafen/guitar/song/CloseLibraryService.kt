/*
 * Suspending scope extension that only closes the given library service.
 */
package com.dorrafen.guitar.song

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.closeLibraryService(service: D15LibraryService) {
    service.close()
}
