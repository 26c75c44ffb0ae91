/*
 * Reads strings and the package manifest through the Robolectric application context, confirming
 * that the app's resources and manifest entries are packed into the test build. The format check
 * fixes the argument order of the import-progress string: current, total, new, updated, skipped.
 */
package com.dorrafen.guitar

import android.Manifest
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackedResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun stringsAndManifestComeFromThePackedResources() {
        assertTrue(context.getString(R.string.app_name).isNotBlank())
        assertEquals("Importing 1 of 3: 1 new, 0 updated, 0 skipped",
            context.getString(R.string.library_import_progress, 1, 3, 1, 0, 0))
        // Both flags are needed: without them, requestedPermissions and services come back
        // unfilled and the !! below throws.
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES,
        )
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in info.requestedPermissions!!)
        assertTrue(info.services!!.any { it.name == "com.dorrafen.guitar.audio.SmartSongPlaybackService" })
    }
}
