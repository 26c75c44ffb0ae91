package com.dorrafen.guitar

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** An HttpURLConnection answered from memory, for the code's `open =` seams; nothing is sent. */
class MemoryConnection(url: URL, private val body: ByteArray, private val code: Int = HTTP_OK) : HttpURLConnection(url) {
    override fun connect() { connected = true }
    override fun disconnect() = Unit
    override fun usingProxy() = false
    override fun getResponseCode() = code
    override fun getContentLengthLong() = body.size.toLong()
    override fun getInputStream(): InputStream = ByteArrayInputStream(body)
}
