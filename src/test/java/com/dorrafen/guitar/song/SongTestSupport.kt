package com.dorrafen.guitar.song

import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A v1 (tick) chart: two bars, C then G in the C bank. */
fun v1Chart(title: String = "Old Song") = """{"format":"d15.timeline.v1","title":"$title","bpm":90,"key":"C",
 "ticksPerBeat":480,"sections":[{"bars":[
  {"chords":[{"name":"C","tick":0,"durationTicks":1920}],"lyrics":[{"tick":0,"text":"la"}]},
  {"chords":[{"name":"G","tick":0,"durationTicks":1920}]}]}]}"""

/** A v2 (normalized) chart: the chart's "key" is the played key, "originalKey" the recording's. */
fun v2Chart(chartId: String = "song-2", title: String = "晴天") = """{"format":"d15.timeline.v2","chartId":"$chartId",
 "title":"$title","artist":"周杰伦","sourceBpm":80,"key":"G","originalKey":"A","capo":2,"timebase":{"ticksPerQuarter":480},
 "bars":[
  {"id":"b1","occurrenceIndex":0,"startTick":0,"endTick":1920,"meter":{"numerator":4,"denominator":4},"isAnacrusis":false,
   "playBlockIds":["p1"],"lyrics":[{"tick":0,"text":"故"}]},
  {"id":"b2","occurrenceIndex":1,"startTick":1920,"endTick":3840,"meter":{"numerator":4,"denominator":4},"isAnacrusis":false,
   "playBlockIds":["p2"],"lyrics":[]}],
 "playBlocks":[{"id":"p1","barId":"b1","startTick":0,"endTick":1920,"chord":"C"},
  {"id":"p2","barId":"b2","startTick":1920,"endTick":3840,"chord":"G"}]}"""

/** Runs main-looper work, advancing its clock 10 ms a step, until [done] holds (10 s at most). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** An HTTP exchange answered from memory; [slow] streams spaces forever, one byte per read. */
class FakeConnection(
    url: URL,
    private val code: Int,
    private val body: ByteArray = ByteArray(0),
    private val headers: Map<String, String> = emptyMap(),
    private val slow: Boolean = false,
) : HttpURLConnection(url) {
    val sent = ByteArrayOutputStream()
    override fun connect() {}
    override fun disconnect() {}
    override fun usingProxy() = false
    override fun getResponseCode() = code
    override fun getContentLengthLong() = if (slow) -1L else body.size.toLong()
    override fun getHeaderField(name: String): String? = headers[name]
    override fun getOutputStream(): OutputStream = sent
    override fun getInputStream(): InputStream = if (!slow) ByteArrayInputStream(body) else object : InputStream() {
        override fun read(): Int = ' '.code
        override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(5); b[off] = ' '.code.toByte(); return 1 }
    }
}
