package com.dorrafen.guitar.ui.pages

/**
 * Returns null for every item, so all rows share one content type.
 */
object LyricScrollNullContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
