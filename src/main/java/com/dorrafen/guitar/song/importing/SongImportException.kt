/*
 * Wraps a SongImportFailure in an exception whose message is a fixed Chinese text chosen by the
 * failure, with an optional detail string added for some failures.
 */
package com.dorrafen.guitar.song.importing

class SongImportException(
    val failure: SongImportFailure,
    detail: String? = null,
) : Exception(messageFor(failure, detail)) {
    companion object {
        private fun messageFor(
            failure: SongImportFailure,
            detail: String?,
        ): String =
            when (failure) {
                SongImportFailure.INVALID_URL -> "请输入完整的下载地址"
                SongImportFailure.HTTPS_REQUIRED -> "当前只支持 HTTPS 下载地址"
                // A detail of "timeout" adds a colon and that text; a null detail leaves only the
                // base text.
                SongImportFailure.DOWNLOAD_FAILED -> "下载失败${detail?.let { "：$it" }.orEmpty()}"
                // The sizes and counts in these texts are fixed and do not follow SongImportLimits
                // values passed in.
                SongImportFailure.DOWNLOAD_TOO_LARGE -> "下载文件超过 100 MB，已停止导入"
                SongImportFailure.UNSUPPORTED_FILE -> "文件不是可识别的 JSON 或 ZIP 曲谱"
                SongImportFailure.NO_JSON_FILES -> "没有找到可导入的 JSON 谱子"
                // A null detail puts the word ZIP in its place as the subject.
                SongImportFailure.INVALID_ARCHIVE -> "${detail ?: "ZIP"} 不是有效的 ZIP 文件，或压缩包已经损坏"
                SongImportFailure.NO_JSON_IN_ARCHIVE -> "${detail ?: "ZIP"} 中没有找到可导入的 JSON 谱子"
                SongImportFailure.TOO_MANY_ARCHIVE_ENTRIES -> "ZIP 文件包含的项目过多，已停止导入"
                SongImportFailure.TOO_MANY_SONGS -> "一次最多导入 3000 首谱子"
                SongImportFailure.SONG_FILE_TOO_LARGE -> "${detail ?: "JSON"} 超过 16 MB，已停止导入"
                SongImportFailure.ARCHIVE_EXPANDED_TOO_LARGE -> "ZIP 解压后的曲谱总量超过 256 MB，已停止导入"
                SongImportFailure.PATH_TRAVERSAL -> "ZIP 包含不安全的文件路径，已停止导入"
            }
    }
}
