/*
 * Keeps a library of imported chart documents as files in app-private storage plus a JSON index,
 * and publishes the list, the last error and an import flag through StateFlows. The index is
 * loaded once at construction. Each import copies source bytes into the chart folder, builds a
 * ChartDocument with fresh UUIDs, appends it to the documents flow and then rewrites the whole
 * index from that flow. Path-based imports run on the caller's thread, while URI imports launch on
 * the IO dispatcher in viewModelScope and raise isImporting around their work. Delete removes page
 * files before rewriting the index, which is written only from the in-memory list.
 */
package com.dorrafen.guitar.chart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local manager for imported chart documents.
 *
 * File layout:
 *   /files/ImportedCharts/{uuid}-{index}.jpg   - image pages
 *   /files/ImportedCharts/{uuid}.pdf           - PDF documents
 *   /files/ChartLibrary.json                   - chart index
 */
class ChartLibraryManager(private val context: Context) : ViewModel() {

    /**
     * Every change replaces the list with a new one rather than mutating it, so collectors see
     * each addition or removal as a fresh value.
     */
    private val _documents = MutableStateFlow<List<ChartDocument>>(emptyList())
    val documents: StateFlow<List<ChartDocument>> = _documents.asStateFlow()

    /**
     * Null means no error to show; URI imports reset it to null when they start, but path-based
     * imports only set it on failure and never clear it.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _isImporting = MutableStateFlow(false)
    val isImporting: StateFlow<Boolean> = _isImporting.asStateFlow()

    companion object {
        private const val TAG = "ChartLibraryManager"
        private const val FOLDER = "ImportedCharts"
        private const val INDEX_FILE = "ChartLibrary.json"
    }

    /**
     * Reading the index before any import can append means later saves include the loaded
     * documents instead of overwriting the file with only new ones.
     */
    init {
        loadIndex()
    }

    /**
     * The folder is created on demand at every call, and the mkdirs result is not checked, so a
     * folder that already exists is simply returned.
     */
    private fun chartDir(): File {
        val dir = File(context.filesDir, FOLDER)
        dir.mkdirs()
        return dir
    }

    /**
     * The index sits directly in filesDir, beside the chart folder rather than inside it.
     */
    private fun indexFile(): File = File(context.filesDir, INDEX_FILE)

    // ─── Load / Save ─────────────────────────────────────

    private fun loadIndex() {
        val file = indexFile()
        // On first run there is no index, so the library stays empty and nothing is logged.
        if (!file.exists()) return

        try {
            val json = file.readText()
            // A malformed index file leaves the library empty. A malformed entry or unknown
            // ChartPageKind name skips only that entry, so the others load and are saved again.
            val arr = JSONArray(json)
            val docs = mutableListOf<ChartDocument>()

            // The try wraps a whole document, so one bad page drops that entire document, not just
            // the page.
            for (i in 0 until arr.length()) try {
                val obj = arr.getJSONObject(i)
                val pagesArr = obj.getJSONArray("pages")
                val pages = mutableListOf<ChartPage>()
                for (j in 0 until pagesArr.length()) {
                    val pageJson = pagesArr.getJSONObject(j)
                    pages.add(
                        ChartPage(
                            id = pageJson.getString("id"),
                            fileName = pageJson.getString("fileName"),
                            kind = ChartPageKind.valueOf(pageJson.getString("kind"))
                        )
                    )
                }
                docs.add(
                    ChartDocument(
                        id = obj.getString("id"),
                        title = obj.getString("title"),
                        createdAt = obj.getLong("createdAt"),
                        pages = pages
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "loadIndex skipped entry $i", e)
            }
            // The flow is set once after all entries are parsed, so observers never see a
            // half-built list.
            _documents.value = docs
        } catch (e: Exception) {
            Log.e(TAG, "loadIndex failed", e)
        }
    }

    // Imports save from IO threads; one write at a time keeps the index file whole.
    @Synchronized
    private fun saveIndex() {
        // The whole file is rebuilt from the current list each time; if writing fails the
        // in-memory list still holds the change and the file lags until the next successful save.
        try {
            val arr = JSONArray()
            for (doc in _documents.value) {
                val pagesArr = JSONArray()
                for (page in doc.pages) {
                    pagesArr.put(JSONObject().apply {
                        put("id", page.id)
                        put("fileName", page.fileName)
                        put("kind", page.kind.name)
                    })
                }
                arr.put(JSONObject().apply {
                    put("id", doc.id)
                    put("title", doc.title)
                    put("createdAt", doc.createdAt)
                    put("pages", pagesArr)
                })
            }
            indexFile().writeText(arr.toString())
        } catch (e: Exception) {
            Log.e(TAG, "saveIndex failed", e)
        }
    }

    // ─── Import ──────────────────────────────────────────

    fun addImages(imagePaths: List<String>, title: String) {
        try {
            // This UUID is both the document id and the prefix of every page file name; each page
            // then gets its own separate UUID.
            val id = UUID.randomUUID().toString()
            val pages = mutableListOf<ChartPage>()

            for ((i, tempPath) in imagePaths.withIndex()) {
                // The index is the position in the input list, so the third path becomes
                // "{id}-2.jpg".
                val fileName = "$id-$i.jpg"
                val destFile = File(chartDir(), fileName)

                // Copy image to permanent storage
                val bitmap = BitmapFactory.decodeFile(tempPath)
                // A decodable image is re-encoded as JPEG at quality 92 whatever its original
                // format; an undecodable one is copied byte for byte under the same .jpg name.
                if (bitmap != null) {
                    destFile.outputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                    }
                    bitmap.recycle()
                } else {
                    // Fallback: direct file copy
                    File(tempPath).inputStream().use { input ->
                        destFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }

                pages.add(ChartPage(id = UUID.randomUUID().toString(), fileName = fileName, kind = ChartPageKind.IMAGE))
            }

            val document = ChartDocument(id = id, title = title, createdAt = System.currentTimeMillis(), pages = pages)
            // update applies the append atomically, so concurrent imports do not drop each other's
            // documents.
            _documents.update { it + document }
            // Saving after the update makes the new document part of the snapshot that is
            // serialized.
            saveIndex()
        } catch (e: Exception) {
            // Any failure abandons the whole import: page files already written stay on disk, but
            // no document is added to the list or index.
            _errorMessage.value = "导入图片失败: ${e.message}"
            Log.e(TAG, "addImages failed", e)
        }
    }

    /**
     * Runs on the caller's thread and stores the whole PDF as a single page of kind PDF.
     */
    fun addPDF(sourcePath: String, title: String) {
        try {
            val id = UUID.randomUUID().toString()
            val fileName = "$id.pdf"
            val destFile = File(chartDir(), fileName)

            // Copy PDF to permanent storage
            File(sourcePath).inputStream().use { input ->
                destFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            val document = ChartDocument(
                id = id, title = title, createdAt = System.currentTimeMillis(),
                pages = listOf(ChartPage(id = UUID.randomUUID().toString(), fileName = fileName, kind = ChartPageKind.PDF))
            )
            _documents.update { it + document }
            saveIndex()
        } catch (e: Exception) {
            _errorMessage.value = "导入 PDF 失败: ${e.message}"
            Log.e(TAG, "addPDF failed", e)
        }
    }

    // ─── URI-based ───────────────────────────────────────

    fun addImagesFromUris(uris: List<Uri>, title: String) {
        // The work runs on the IO dispatcher; the flows are written from that background thread.
        viewModelScope.launch(Dispatchers.IO) {
            _isImporting.value = true
            _errorMessage.value = null
            try {
                val id = UUID.randomUUID().toString()
                val pages = mutableListOf<ChartPage>()

                for ((i, uri) in uris.withIndex()) {
                    val fileName = "$id-$i.jpg"
                    val destFile = File(chartDir(), fileName)

                    // Copy raw image bytes first
                    var copied = false
                    // A null stream skips the block and leaves copied false; if openInputStream
                    // throws instead, the outer catch ends the whole import.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        destFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        copied = true
                    }

                    // A skipped URI leaves a gap in file numbering: if the second of three fails,
                    // the files are {id}-0.jpg and {id}-2.jpg.
                    if (!copied) {
                        Log.w(TAG, "Failed to copy URI $uri")
                        continue
                    }

                    // Re-encode the copied file as JPEG only if it decodes
                    val bitmap = decodeBitmapFromFile(destFile, maxDim = 2048)
                    if (bitmap != null) {
                        // Encoded beside the copy and moved over it only once written, so a
                        // failure leaves the raw copy whole.
                        val encoded = File(destFile.path + ".tmp")
                        try {
                            encoded.outputStream().use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            }
                            // The re-encoded file replaces the raw copy under the same name that
                            // the page records.
                            encoded.renameTo(destFile)
                            bitmap.recycle()
                            Log.d(TAG, "Re-encoded image $i as JPEG")
                        } catch (e: Exception) {
                            // Compression failed — log and keep the page
                            encoded.delete()
                            Log.w(TAG, "Re-encode failed for image $i, keeping raw file", e)
                        }
                    } else {
                        Log.w(TAG, "Could not decode image $i, keeping raw file")
                    }

                    pages.add(ChartPage(id = UUID.randomUUID().toString(), fileName = fileName, kind = ChartPageKind.IMAGE))
                }

                // An empty URI list, or one where every copy failed, adds no document and reports
                // an error instead.
                if (pages.isNotEmpty()) {
                    val document = ChartDocument(
                        id = id, title = title,
                        createdAt = System.currentTimeMillis(),
                        pages = pages
                    )
                    _documents.update { it + document }
                    saveIndex()
                } else {
                    _errorMessage.value = "导入失败：无法读取图片"
                }
            } catch (e: Exception) {
                _errorMessage.value = "导入图片失败: ${e.message}"
                Log.e(TAG, "addImagesFromUris failed", e)
            } finally {
                _isImporting.value = false
            }
        }
    }

    fun addPDFFromUri(uri: Uri, title: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _isImporting.value = true
            _errorMessage.value = null
            try {
                val id = UUID.randomUUID().toString()
                val fileName = "$id.pdf"
                val destFile = File(chartDir(), fileName)

                // When the resolver gives no stream, the run block sets the error and leaves the
                // coroutine; nothing is added and no file is created.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    destFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } ?: run {
                    _errorMessage.value = "导入 PDF 失败：无法读取文件"
                    // Returning inside the try still runs the finally block, so isImporting is
                    // reset.
                    return@launch
                }

                val document = ChartDocument(
                    id = id, title = title,
                    createdAt = System.currentTimeMillis(),
                    pages = listOf(ChartPage(id = UUID.randomUUID().toString(), fileName = fileName, kind = ChartPageKind.PDF))
                )
                _documents.update { it + document }
                saveIndex()
            } catch (e: Exception) {
                _errorMessage.value = "导入 PDF 失败: ${e.message}"
                Log.e(TAG, "addPDFFromUri failed", e)
            } finally {
                _isImporting.value = false
            }
        }
    }

    /**
     * Decode a Bitmap from a local file with optional size limit.
     * Downsamples images larger than maxDim.
     * Uses ImageDecoder on API 28+, falls back to BitmapFactory.
     */
    private fun decodeBitmapFromFile(file: File, maxDim: Int = 2048): Bitmap? {
        // Any decoding exception is logged and turned into null.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val src = ImageDecoder.createSource(file)
                ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                    val w = info.size.width
                    val h = info.size.height
                    if (w > maxDim || h > maxDim) {
                        // Integer division picks the sample size, e.g. a 5000×3000 image with
                        // maxDim 2048 gives 5000/2048 = 2 and decodes at 2500×1500.
                        val scale = maxOf(w, h) / maxDim
                        decoder.setTargetSampleSize(scale)
                    }
                }
            } else {
                // Fallback to BitmapFactory
                val opts = BitmapFactory.Options().apply {
                    // The first pass reads only the dimensions without allocating pixels.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(file.absolutePath, opts)
                // Non-positive dimensions mean the bounds pass could not read the file as an
                // image.
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
                // maxOf(1, …) keeps the sample size at least 1 for small images, e.g. 1000/2048 =
                // 0 becomes 1.
                opts.inSampleSize = maxOf(1, maxOf(opts.outWidth, opts.outHeight) / maxDim)
                opts.inJustDecodeBounds = false
                BitmapFactory.decodeFile(file.absolutePath, opts)
            }
        } catch (e: Exception) {
            Log.e(TAG, "decodeBitmapFromFile failed: ${file.absolutePath}", e)
            null
        }
    }

    // ─── Delete ──────────────────────────────────────────

    fun delete(document: ChartDocument) {
        // Delete results are ignored, so already-missing page files do not stop the removal.
        for (page in document.pages) {
            File(chartDir(), page.fileName).delete()
        }
        // Removal matches by id, so a stale copy of the document object still removes the stored
        // entry.
        _documents.value = _documents.value.filter { it.id != document.id }
        saveIndex()
    }

    /** Get the real file path for a page */
    fun filePath(page: ChartPage): String {
        // The path is built from the file name alone; whether the file exists is not checked.
        return File(chartDir(), page.fileName).absolutePath
    }
}
