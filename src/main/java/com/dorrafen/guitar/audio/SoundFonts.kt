/*
 * Manages the sound sources the synth can use: two bundled SoundFonts copied from assets into
 * filesDir on first use, a Sonivox sentinel key with no file, and user-imported .sf2 files in an
 * import folder. available builds the picker list, resolvePath turns a key into a file path, and
 * programs reads bank-0 presets from that path. Presets are cached per path, modification time and
 * size. Import, delete and isImported act only on the import folder and exclude bundled keys.
 */
package com.dorrafen.guitar.audio

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File

/**
 * 统一音源管理。
 *
 * - 内置：吉他专用 + 通用乐器 两个 SoundFont，首次使用时从 assets 复制到 filesDir。
 * - 导入：用户通过系统 SAF 选择的任意 .sf2 文件，持久化到 filesDir。
 * - Sonivox：AOSP 内置合成器，仅可切换 MIDI 音色（program）。
 */
object SoundFonts {

    private const val TAG = "SoundFonts"
    private const val IMPORT_DIR = "ImportedSoundFonts"

    /** 内置音源：fileName(sf2 资源名) -> 哈希（用作复制后文件名的一部分） */
    private val bundled: Map<String, String> = mapOf(
        DEFAULT_KEY to
                "bea4a5b48f5315dafebe2a496981966ed6eebd090da323adbace578ed47dabc0",
        ACCOMPANIMENT_DEFAULT_KEY to
                "fe9845475d3667c7501eefc78d2172271789719a5b7c2b8677cd4c4f10c0a20b", // 通用乐器
    )

    /** 哨兵值：使用 AOSP 系统合成器而非内置 SoundFont。 */
    const val SONIVOX_KEY = "__sonivox__"
    const val SONIVOX_DISPLAY = "系统合成器 (Sonivox)"

    /** 默认音源。 */
    const val DEFAULT_KEY = "D15_Guitar"
    const val ACCOMPANIMENT_DEFAULT_KEY = "GeneralUser_GS_v1.471"

    /** 音源的默认 MIDI program：吉他专用音源为 18，其余为 25。 */
    fun defaultProgram(key: String): Int = if (key == DEFAULT_KEY) 18 else 25

    data class Option(
        val fileName: String,
        val displayName: String,
        val isBundled: Boolean,
        val isSonivox: Boolean,
    ) {
        /**
         * Sonivox is tested first, so an option with both flags set reads as the system source.
         */
        val sourceTitle: String
            get() = when {
                isSonivox -> "系统"
                isBundled -> "内置"
                else -> "导入"
            }
    }

    private fun importDir(context: Context): File =
        File(context.filesDir, IMPORT_DIR).apply { if (!exists()) mkdirs() }

    /** 已导入的音源文件名（不含 .sf2 后缀）。 */
    private fun listImported(context: Context): List<String> =
        importDir(context).listFiles { f -> f.extension.equals("sf2", ignoreCase = true) }
            ?.map { it.nameWithoutExtension } ?: emptyList()

    /** 所有可用音源（内置 + Sonivox + 导入）。 */
    fun available(context: Context): List<Option> {
        val imported = listImported(context)
            .map { Option(it, displayName(it), isBundled = false, isSonivox = false) }
        val sonivox = Option(SONIVOX_KEY, SONIVOX_DISPLAY, isBundled = false, isSonivox = true)
        val bundledOptions = bundled.keys.map { Option(it, displayName(it), isBundled = true, isSonivox = false) }
        // Order is bundled sources in map order, then Sonivox, then imports sorted
        // case-insensitively by display name. An imported file named like a bundled key is left
        // out.
        return bundledOptions +
            listOf(sonivox) +
            imported.filter { it.fileName !in bundled }.sortedBy { it.displayName.lowercase() }
    }

    /**
     * Any other name shows underscores and hyphens as spaces, e.g. my_nylon-v2 becomes "my nylon
     * v2".
     */
    fun displayName(fileName: String): String = when (fileName) {
        DEFAULT_KEY -> "吉他专用"
        ACCOMPANIMENT_DEFAULT_KEY -> "通用乐器"
        SONIVOX_KEY -> SONIVOX_DISPLAY
        else -> fileName.replace('_', ' ').replace('-', ' ')
    }

    fun isSonivox(key: String): Boolean = key == SONIVOX_KEY

    /**
     * Each key holds the path, modification time and length, so a replaced file at the same path
     * is read afresh. Entries are never removed.
     */
    private val presetCache = LinkedHashMap<String, List<Pair<Int, String>>>()

    /** SoundFont bank 0 的采样音色；Sonivox 提供 MIDI Program 子集。 */
    @Synchronized
    fun programs(context: Context, key: String): List<Pair<Int, String>> {
        if (isSonivox(key)) {
            return listOf(
                24 to "尼龙吉他",
                25 to "钢弦吉他",
                26 to "爵士吉他",
                27 to "清音电吉他",
            )
        }
        val path = resolvePath(context, key) ?: return emptyList()
        val file = File(path)
        val cacheKey = "$path:${file.lastModified()}:${file.length()}"
        // A failed read caches an empty list, so an unchanged broken file is not parsed again.
        // Labels look like "24 · name".
        return presetCache[cacheKey] ?: runCatching {
            SoundFontPresetCatalog.read(file)
                .filter { it.bank == 0 }
                .map { it.program to "${it.program} · ${it.name}" }
        }.getOrDefault(emptyList()).also { presetCache[cacheKey] = it }
    }

    /**
     * 返回音源 sf2 的绝对路径。内置音源在此按需从 assets 复制（失败返回 null）；
     * Sonivox 返回 null（调用方应改用系统回落）；已导入音源直接返回其路径。
     */
    @Synchronized
    fun resolvePath(context: Context, key: String): String? {
        if (isSonivox(key)) return null
        val sha = bundled[key]
        if (sha != null) {
            val dir = File(context.filesDir, "BundledSoundFonts").apply { mkdirs() }
            val dest = File(dir, "$key-$sha.sf2")
            // A file already at the hashed name is reused without checking its contents.
            if (dest.isFile) return dest.absolutePath
            // 先写入临时文件，完整复制后再改名，避免留下半截文件
            val tmp = File(dir, "$key.tmp")
            return try {
                context.assets.open("soundfonts/$key.sf2").use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
                // A failed rename throws, so the catch below deletes the temp file and returns
                // null.
                require(tmp.renameTo(dest)) { "无法保存内置音源" }
                dest.absolutePath
            } catch (e: Exception) {
                tmp.delete()
                Log.e(TAG, "bundled source unavailable: $key", e); null
            }
        }
        val file = File(importDir(context), "$key.sf2")
        return if (file.exists()) file.absolutePath else null
    }

    /** 从系统文件选择器 Uri 导入 .sf2 到内部存储，返回新音源的 [fileName]；失败返回 null。 */
    fun importFrom(context: Context, uri: Uri): String? {
        // With no name from the provider or the Uri, the import is stored under the base name
        // "imported". Only the last part of a reported name counts, so the copy stays in the
        // import folder.
        val original = File(queryFileName(context, uri) ?: "imported.sf2").name
        // The extension check ignores case, so "song.SF2" passes with base "song". A name without
        // the extension is rejected.
        if (!original.endsWith(".sf2", ignoreCase = true)) {
            Log.e(TAG, "not a .sf2 file: $original"); return null
        }
        val base = original.dropLast(".sf2".length)
        // A bundled or taken base gets a suffix. If song.sf2 and song-1.sf2 exist, the loop stops
        // at i = 2 and the import is named song-2.
        val name = uniqueBaseName(context, base)
        val dest = File(importDir(context), "$name.sf2")
        return runCatching {
            // A null stream makes this return null from importFrom itself. No destination file has
            // been opened by then.
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { out -> input.copyTo(out) }
            } ?: return null
            Log.d(TAG, "imported sf2 -> ${dest.absolutePath}")
            name
        }.onFailure { Log.e(TAG, "import failed", it); runCatching { dest.delete() } }.getOrNull()
    }

    /** 删除一个已导入的音源。返回是否删除成功。 */
    fun deleteImported(context: Context, fileName: String): Boolean {
        // Bundled keys are refused even if a same-named file sits in the import folder.
        if (fileName in bundled) return false
        val file = File(importDir(context), "$fileName.sf2")
        return file.exists() && file.delete()
    }

    /** 是否是可删除的（导入）音源。 */
    fun isImported(context: Context, key: String): Boolean =
        !isSonivox(key) && key !in bundled && File(importDir(context), "$key.sf2").exists()

    private fun uniqueBaseName(context: Context, base: String): String {
        val dir = importDir(context)
        if (base !in bundled && !File(dir, "$base.sf2").exists()) return base
        var i = 1
        while (File(dir, "$base-$i.sf2").exists()) i++
        return "$base-$i"
    }

    private fun queryFileName(context: Context, uri: Uri): String? {
        // Takes the provider's display name. It falls back to the last Uri path segment if the
        // query gives no row, no such column or no cursor.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && cursor.moveToFirst()) return cursor.getString(idx)
        }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

}
