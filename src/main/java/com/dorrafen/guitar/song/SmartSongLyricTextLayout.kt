/*
 * Turns timed lyric tokens into numbered display rows and wraps row text to a width. rows sorts
 * the tokens by beat, then either uses a reviewed list of phrase starts whose digest matches those
 * sorted tokens, or splits on line breaks, stop punctuation and long rests. It hands each pending
 * run to readingGroups, whose dynamic program chooses the groups. append folds punctuation-only
 * groups and same-beat rows into the previous row. activeIndex finds the row for a playback beat,
 * and balancedText wraps each line with a second dynamic program that favours fewer lines, then
 * even widths.
 */
package com.dorrafen.guitar.song

import java.security.MessageDigest
import java.text.BreakIterator
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.pow
import org.json.JSONObject

object SmartSongLyricTextLayout {
  data class Token(val beat: Double, val text: String)
  data class Row(val id: Int, val startBeat: Double, val text: String)
  data class ReviewedPhrases(
    val tokenDigest: String,
    val starts: List<Int>,
  )

  /**
   * Each top-level key maps to an object that needs a tokenDigest string and a starts integer
   * array; org.json throws JSONException if either is missing.
   */
  fun catalog(json: String): Map<String, ReviewedPhrases> {
    val root = JSONObject(json)
    return root.keys().asSequence().associateWith { key ->
      val value = root.getJSONObject(key)
      val starts = value.getJSONArray("starts")
      ReviewedPhrases(
        value.getString("tokenDigest"),
        List(starts.length(), starts::getInt),
      )
    }
  }

  /**
   * Each token is encoded as the unsigned raw bits of its beat, the byte length of its text and
   * the text, joined by newlines; the SHA-256 result is 64 lowercase hex characters.
   */
  fun tokenDigest(tokens: List<Token>): String =
    MessageDigest.getInstance("SHA-256")
      .digest(
        tokens.joinToString("\n") {
          "${java.lang.Long.toUnsignedString(it.beat.toRawBits())}:${it.text.toByteArray().size}:${it.text}"
        }.toByteArray(),
      )
      .joinToString("") { "%02x".format(it.toInt() and 255) }

  /**
   * Characters in stops end a row. A group made only of trailing characters and whitespace is
   * attached to the previous row.
   */
  private val stops = "，。！？；：,.!?;:".toSet()
  private val trailing = "，。！？；：、,.!?;:）)]】》」』”’…~～>＞—-".toSet()

  /**
   * Collects every break offset that the Chinese-locale word iterator reports, including 0 and the
   * text length, as UTF-16 offsets.
   */
  private fun wordEnds(text: String): Set<Int> {
    val breakIterator = BreakIterator.getWordInstance(Locale.CHINA)
    breakIterator.setText(text)
    val out = linkedSetOf<Int>()
    var position = breakIterator.first()
    while (position != BreakIterator.DONE) {
      out += position
      position = breakIterator.next()
    }
    return out
  }

  /**
   * True only for characters in CJK Extension A or the main CJK Unified Ideographs block; null is
   * false.
   */
  private fun han(char: Char?) = char != null && (char in '\u3400'..'\u4DBF' || char in '\u4E00'..'\u9FFF')

  fun rows(
    tokens: List<Token>,
    restBeats: Double = 2.0,
    reviewed: ReviewedPhrases? = null,
  ): List<Row> {
    // Non-finite and negative beats are dropped, and the stable sort keeps input order among equal
    // beats.
    val ordered = tokens.filter { it.beat.isFinite() && it.beat >= 0.0 }.sortedBy { it.beat }
    // The reviewed starts apply only if they begin at 0, strictly increase, stay in range and
    // match the digest of these filtered, sorted tokens.
    if (reviewed != null &&
      ordered.isNotEmpty() &&
      reviewed.starts.firstOrNull() == 0 &&
      reviewed.starts.all { it in 0..<ordered.size } &&
      reviewed.starts.zipWithNext().all { (left, right) -> left < right } &&
      reviewed.tokenDigest == tokenDigest(ordered)
    ) {
      val output = mutableListOf<Row>()
      (reviewed.starts zip (reviewed.starts.drop(1) + ordered.size)).forEach { (start, end) ->
        val text = ordered.subList(start, end).joinToString("") { it.text }.trim()
        // A blank phrase abandons the review and reruns the heuristic path with no review, so this
        // recursion stops after one call.
        if (text.isEmpty()) return rows(tokens, restBeats, null)
        append(output, ordered[start].beat, text, false)
      }
      return output
    }
    // Offsets index the concatenated text, and consumedText is the offset where the current token
    // begins.
    val protectedBoundaries = wordEnds(ordered.joinToString("") { it.text })
    val output = mutableListOf<Row>()
    var pending = mutableListOf<Token>()
    var consumedText = 0

    fun flush() {
      readingGroups(pending).forEach { tokenGroup ->
        val text = tokenGroup.joinToString("") { it.text }.trim()
        if (text.isNotEmpty()) {
          append(output, tokenGroup.first().beat, text, true)
        }
      }
      pending = mutableListOf()
    }

    // Example with restBeats 2: a token at 6.5 after one at 4.0 flushes if at least 6 characters
    // are pending and the gap is not inside a Han word.
    ordered.forEach { token ->
      val lastToken = pending.lastOrNull()
      // A long rest starts a new row unless it would split a Han word.
      if (
        lastToken != null &&
        token.beat - lastToken.beat >= restBeats &&
        (
          !han(lastToken.text.lastOrNull()) ||
            !han(token.text.firstOrNull()) ||
            consumedText in protectedBoundaries
        ) &&
        pending.sumOf { it.text.length } >= 6
      ) {
        flush()
      }

      val part = StringBuilder()
      // Line breaks are dropped and force a flush. A stop character stays with its text before
      // flushing, and every piece keeps the token's beat.
      token.text.forEach { char ->
        if (char == '\n' || char == '\r') {
          if (part.isNotEmpty()) {
            pending += Token(token.beat, part.toString())
            part.clear()
          }
          flush()
          return@forEach
        }
        part.append(char)
        if (char in stops) {
          pending += Token(token.beat, part.toString())
          part.clear()
          flush()
        }
      }
      if (part.isNotEmpty()) pending += Token(token.beat, part.toString())
      // The full length, line breaks included, keeps consumedText aligned with the offsets from
      // wordEnds.
      consumedText += token.text.length
    }
    flush()
    return output
  }

  /**
   * Row ids equal the list index, so they run from 0 without gaps.
   */
  private fun append(rows: MutableList<Row>, beat: Double, text: String, joinsTrailing: Boolean) {
    val last = rows.lastOrNull()
    // A punctuation-only group such as "。" joins the previous row's text directly, but only for
    // heuristic groups.
    if (last != null && joinsTrailing && text.all { it in trailing || it.isWhitespace() }) {
      rows[rows.lastIndex] = last.copy(text = last.text + text)
      return
    }
    // Same start beat: the text becomes a new line in the previous row.
    if (last != null && last.startBeat == beat) {
      rows[rows.lastIndex] = last.copy(text = "${last.text}\n$text")
    } else {
      rows += Row(rows.size, beat, text)
    }
  }

  // Splits long phrases into groups near 11 characters, preferring word boundaries and rests.
  private fun readingGroups(tokens: List<Token>): List<List<Token>> {
    if (tokens.isEmpty()) return emptyList()
    val text = tokens.joinToString("") { it.text }
    // Texts up to 18 characters stay as one group.
    if (text.length <= 18) return listOf(tokens.toList())
    val protectedBoundaries = wordEnds(text)
    val characterStarts = buildList {
      var offset = 0
      add(offset)
      tokens.forEach {
        offset += it.text.length
        add(offset)
      }
    }
    // score[i] is the cheapest way to group tokens i onward, and next[i] is where that first group
    // ends.
    val score = DoubleArray(tokens.size + 1) { Double.POSITIVE_INFINITY }
    val next = IntArray(tokens.size + 1) { tokens.size }
    score[tokens.size] = 0.0
    for (start in tokens.indices.reversed()) {
      for (end in (start + 1)..tokens.size) {
        val length = characterStarts[end] - characterStarts[start]
        // A group may exceed 18 characters only when it is a single token.
        if (length > 18 && end > start + 1) break
        // The end of the run counts as a 2.0-beat gap, so it adds no rest penalty.
        val dt = if (end < tokens.size) tokens[end].beat - tokens[end - 1].beat else 2.0
        // Example: a 12-character group followed by a 0.5-beat gap costs 2 + 0.8 + 24 = 26.8 plus
        // the tail; a cut off a word boundary adds 1000, and a group under 5 characters adds 35.
        val cost =
          score[end] + 2.0 + (length - 11.0).pow(2) * 0.8 +
            maxOf(0.0, 1.5 - dt) * 24.0 +
            (if (end < tokens.size && characterStarts[end] !in protectedBoundaries) 1000.0 else 0.0) +
            (if (length < 5) 35.0 else 0.0)
        if (cost < score[start]) {
          score[start] = cost
          next[start] = end
        }
      }
    }
    return buildList {
      var index = 0
      while (index < tokens.size) {
        add(tokens.subList(index, next[index]).toList())
        index = next[index]
      }
    }
  }

  /**
   * Returns the last row that started at or before the beat, falling back to 0 before the first
   * row and to -1 when there are no rows; this relies on rows being ordered by startBeat.
   */
  fun activeIndex(rows: List<Row>, beat: Double) =
    rows.indexOfLast { it.startBeat <= beat }.takeIf { it >= 0 } ?: 0.takeIf { rows.isNotEmpty() } ?: -1

  /**
   * Runs of three or more of these marker characters become an ellipsis, and each source line
   * wraps on its own with a width of at least 1.
   */
  fun balancedText(
    text: String,
    width: Double,
    measure: (String) -> Double,
  ): String = Regex(">{3,}|＞{3,}|~{3,}|～{3,}").replace(text, "…").split('\n').joinToString("\n") {
    wrap(it, maxOf(width, 1.0), measure)
  }

  // Breaks a line into the fewest lines that fit, with widths as even as possible.
  private fun wrap(
    text: String,
    width: Double,
    measure: (String) -> Double,
  ): String {
    // Splitting by code point keeps surrogate pairs whole.
    val characters = text.codePoints().toArray().map { String(Character.toChars(it)) }
    if (characters.size <= 1 || measure(text) <= width) return text
    val natural = measure(text)
    // Example: natural width 250 at width 100 gives 3 lines, each ideally 83.3 wide.
    val lineCount = ceil(natural / width)
    val ideal = natural / lineCount
    data class Choice(val lines: Int, val cost: Double, val next: Int)

    val choices = arrayOfNulls<Choice>(characters.size + 1)
    choices[characters.size] = Choice(0, 0.0, characters.size)
    for (start in characters.indices.reversed()) {
      for (end in (start + 1)..characters.size) {
        val line = characters.subList(start, end).joinToString("").trim()
        val lineWidth = measure(line)
        // A single character may overflow the width, so every start can reach a line end.
        if (lineWidth > width && end > start + 1) break
        val tail = choices[end] ?: continue
        // Breaking inside an ASCII word, before closing punctuation or after opening punctuation
        // costs width squared times 100.
        val latinBoundary =
          end < characters.size &&
            (
              latin(characters[end - 1]) && latin(characters[end]) ||
                "，。！？；：、,.!?;:）)]】》」』”’".contains(characters[end]) ||
                "（([【《「『“‘".contains(characters[end - 1])
              )
        val penalty = if (latinBoundary) width * width * 100 else 0.0
        val candidate = Choice(tail.lines + 1, tail.cost + (lineWidth - ideal).pow(2) + penalty, end)
        val current = choices[start]
        // Fewer lines always wins, and cost only breaks ties.
        if (current == null || candidate.lines < current.lines ||
          candidate.lines == current.lines && candidate.cost < current.cost
        )
          choices[start] = candidate
      }
    }
    return buildList {
      var start = 0
      while (start < characters.size) {
        val choice = choices[start] ?: break
        add(characters.subList(start, choice.next).joinToString("").trim())
        start = choice.next
      }
    }.joinToString("\n")
  }

  /**
   * Only a single ASCII letter, digit, apostrophe or hyphen counts as Latin.
   */
  private fun latin(value: String) = value.length == 1 && value[0].code < 0x80 && (value[0].isLetterOrDigit() || value == "'" || value == "-")
}
