/*
 * Shows a chart document full screen in an edge-to-edge dialog, decoding every picture on
 * Dispatchers.IO. Each page's file path comes from the chart library. A first pass opens each PDF
 * entry only to count its pages, keyed by page id. The lazy list then expands each PDF entry into
 * that many rows, and each row opens the file again and renders its single page once composed.
 * withPdf owns the file descriptor and the renderer for the length of one block.
 */
package com.dorrafen.guitar.ui.pages

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorrafen.guitar.R
import com.dorrafen.guitar.chart.ChartDocument
import com.dorrafen.guitar.chart.ChartPageKind
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15IconAction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a document's pages one under another over all content. An image page is one picture; a
 * PDF page entry is the whole file, rendered page by page with PdfRenderer as it scrolls into view.
 */
@Composable
fun FullScreenChartViewer(document: ChartDocument, viewModel: AppViewModel, onClose: () -> Unit) {
    val library = viewModel.chartLibrary
    // The map is empty until counting finishes, so PDF entries add no rows at first while image
    // pages appear at once. A PDF that fails to open counts as 0 pages and never shows. Counting
    // restarts when document changes.
    val pdfPageCounts by produceState(emptyMap<String, Int>(), document) {
        value = withContext(Dispatchers.IO) {
            document.pages.filter { it.kind == ChartPageKind.PDF }
                .associate { it.id to (runCatching { withPdf(library.filePath(it)) { pdf -> pdf.pageCount } }.getOrNull() ?: 0) }
        }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy item keys must be unique. Image pages use the page id, and PDF rows use
                // "<id>-<index>": a 3-page PDF with id a gives keys a-0, a-1 and a-2.
                for (page in document.pages) {
                    val path = library.filePath(page)
                    if (page.kind == ChartPageKind.IMAGE) {
                        item(page.id) { ChartPageImage(path, null, document.title) }
                    } else {
                        items(pdfPageCounts[page.id] ?: 0, key = { "${page.id}-$it" }) { ChartPageImage(path, it, document.title) }
                    }
                }
            }
            Box(Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.safeDrawing).padding(8.dp)) {
                D15IconAction(onClick = onClose, container = Color.White.copy(alpha = 0.15f)) {
                    Icon(Icons.Default.Close, stringResource(R.string.action_close), tint = Color.White)
                }
            }
        }
    }
}

/** An image file, or page pdfPage of a PDF, decoded off the main thread; nothing while it loads or if it fails. */
@Composable
private fun ChartPageImage(path: String, pdfPage: Int?, description: String) {
    // Keyed on path and pdfPage, so a row that is reused for another page decodes again. It starts
    // from null and shows nothing until then.
    val bitmap by produceState<ImageBitmap?>(null, path, pdfPage) {
        value = withContext(Dispatchers.IO) {
            // decodeFile returns null for an unreadable image, and runCatching turns any PDF error
            // into null. Either way bitmap stays null and the row draws nothing.
            runCatching {
                if (pdfPage == null) BitmapFactory.decodeFile(path) else withPdf(path) { renderPage(it, pdfPage) }
            }.getOrNull()?.asImageBitmap()
        }
    }
    bitmap?.let { Image(it, description, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
}

/**
 * use closes the renderer and then the descriptor after block returns or throws, so the block's
 * result must not need the renderer afterwards.
 */
private fun <T> withPdf(path: String, block: (PdfRenderer) -> T): T =
    ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).use(block) }

/** Twice the page's size in points, on white, since PDF pages are often transparent. */
private fun renderPage(pdf: PdfRenderer, index: Int): Bitmap = pdf.openPage(index).use { page ->
    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).apply {
        // The bitmap is filled white before rendering, because render only draws the page content
        // over the existing pixels.
        eraseColor(android.graphics.Color.WHITE)
        // With a null clip and a null transform, the whole page is scaled to fill the bitmap.
        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    }
}
