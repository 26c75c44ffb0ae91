/*
 * Hosts ChartPage with a full-screen viewer shown whenever opened holds a document, and drives
 * both through ComposeTestSupport. Images are imported as small PNGs served from a registered
 * content URI and returned through the faked document picker. One test checks that an imported
 * image is stored and opens and closes in the viewer. The other checks that bulk delete waits for
 * confirmation and removes the stored page files too.
 */
package com.dorrafen.guitar.ui.pages

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.chart.ChartDocument
import com.dorrafen.guitar.song.waitUntil
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.nodes
import com.dorrafen.guitar.ui.ComposeTestSupport.pick
import com.dorrafen.guitar.ui.ComposeTestSupport.texts
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(org.robolectric.RobolectricTestRunner::class)
class ChartPageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = AppViewModel(app)
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Being Compose state, setting opened from a callback recomposes the content and shows or
     * hides the viewer.
     */
    private var opened by mutableStateOf<ChartDocument?>(null)

    /**
     * Content is set once for each test instance, and JUnit makes a new instance for every test.
     */
    init {
        activity.setContent {
            D15GuitarTheme {
                ChartPage(viewModel) { opened = it }
                opened?.let { FullScreenChartViewer(it, viewModel) { opened = null } }
            }
        }
    }

    /** Picks one PNG through the image picker, as the documents UI would hand it back. */
    private fun importImage(name: String) {
        // An 8×8 RGB PNG is enough for the library to accept it as an image page.
        val file = File(app.cacheDir, "$name.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://charts.test/$name.png")
        // The resolver hands this stream back for the content URI that the picker returns.
        shadowOf(app.contentResolver).registerInputStream(uri, file.inputStream())
        // These two clicks reach the image picker, and pick() then answers it with the URI.
        click("导入")
        click("导入图片")
        pick(activity, uri)
        // The import finishes asynchronously, so the test waits until the title is on screen.
        waitUntil { find(name) != null }
    }

    private fun isImage(title: String) = nodes().any {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Image && title in it.texts()
    }

    @Test
    fun anImportedImageOpensInTheViewer() {
        importImage("score")
        val document = viewModel.chartLibrary.documents.value.single()
        assertEquals("score", document.title)
        // The imported page exists as a file at the path the library gives for it.
        assertEquals(true, File(viewModel.chartLibrary.filePath(document.pages.single())).exists())
        click("score")
        waitUntil { isImage("score") }
        // Close runs the viewer's dismiss callback, which sets opened back to null.
        click("Close")
        assertNull(opened)
    }

    @Test
    fun bulkDeleteRemovesTheSelectedDocumentsOnlyAfterConfirmation() {
        importImage("first")
        importImage("second")
        val first = viewModel.chartLibrary.documents.value.first { it.title == "first" }
        click("管理")
        click("first")
        // The delete button label carries the selection count, here 1.
        click("删除 (1)")
        // Cancelling the confirmation leaves both documents in place.
        click("取消")
        assertEquals(2, viewModel.chartLibrary.documents.value.size)
        click("删除 (1)")
        click("删除")
        assertEquals(listOf("second"), viewModel.chartLibrary.documents.value.map { it.title })
        // Deleting a document also removes its page file from disk.
        assertFalse(File(viewModel.chartLibrary.filePath(first.pages.single())).exists())
        assertNull(find("first"))
    }
}
