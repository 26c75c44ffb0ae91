/*
 * Checks the chart library against real app storage under Robolectric by importing an image and a
 * PDF from file URIs and checking the stored files and the JSON index. Imports run in the
 * background, so each test polls the document and importing flows until the work finishes. Fresh
 * managers built on the same context show that the index one manager writes is read back by
 * another. Failed imports are checked through the error message flow rather than the document
 * list.
 */
package com.dorrafen.guitar.chart

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.song.waitUntil
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartLibraryManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val charts = ChartLibraryManager(context)

    /**
     * Polls through waitUntil until the list holds exactly `count` documents and no import is
     * still running. Checking the size alone could return while the importing flag is still set.
     */
    private fun documentsAfter(count: Int): List<ChartDocument> {
        waitUntil { charts.documents.value.size == count && !charts.isImporting.value }
        return charts.documents.value
    }

    @Test
    fun importsAnImageAndAPdfAndDeletesThem() {
        val png = File(context.cacheDir, "page.png").apply {
            // A 40×30 ARGB bitmap saved as lossless PNG gives a small but real image file to
            // import.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        charts.addImagesFromUris(listOf(Uri.fromFile(png)), "Sheet")
        val image = documentsAfter(1).single()
        assertEquals("Sheet", image.title)
        assertEquals(ChartPageKind.IMAGE, image.pages.single().kind)
        assertTrue(File(charts.filePath(image.pages.single())).length() > 0)

        // This holds only a version header and an end marker, which is enough because the copy is
        // checked for byte-for-byte equality rather than parsed.
        val pdfBytes = "%PDF-1.4\n%%EOF\n".toByteArray()
        val pdf = File(context.cacheDir, "chart.pdf").apply { writeBytes(pdfBytes) }
        charts.addPDFFromUri(Uri.fromFile(pdf), "Book")
        // `last()` assumes the new document is appended after the image, which the title-order
        // check below also expects.
        val book = documentsAfter(2).last()
        assertEquals(ChartPageKind.PDF, book.pages.single().kind)
        val copied = File(charts.filePath(book.pages.single()))
        assertArrayEquals(pdfBytes, copied.readBytes())
        // The index is read back by a new manager.
        assertEquals(listOf("Sheet", "Book"), ChartLibraryManager(context).documents.value.map { it.title })

        // Deleting updates the flow at once, with no wait, and removes the copied PDF from
        // storage.
        charts.delete(book)
        assertEquals(listOf(image), charts.documents.value)
        assertFalse(copied.exists())

        // An entry the manager can't read is skipped; the others still load.
        val index = File(context.filesDir, "ChartLibrary.json")
        // The added entry has only an id and a title, so the reload must drop it and keep the
        // valid image entry.
        index.writeText(JSONArray(index.readText()).put(JSONObject().put("id", "x").put("title", "Broken")).toString())
        assertEquals(listOf(image), ChartLibraryManager(context).documents.value)
    }

    @Test
    fun reportsImportsWithNothingReadable() {
        // An empty URI list does not create an empty document; it sets the error message instead.
        charts.addImagesFromUris(emptyList(), "Empty")
        waitUntil { charts.errorMessage.value != null }
        assertEquals("导入失败：无法读取图片", charts.errorMessage.value)
        // This URI points to a file that was never written, so reading it fails. Only the message
        // prefix is matched.
        charts.addImagesFromUris(listOf(Uri.fromFile(File(context.cacheDir, "none.png"))), "Missing")
        waitUntil { charts.errorMessage.value?.startsWith("导入图片失败") == true }
        assertTrue(charts.documents.value.isEmpty())
    }
}
