package com.dorrafen.guitar.ui.pages

/**
 * Returns null for every item, so items carry no explicit key and are keyed by position.
 */
object LyricScrollItemsNullKey : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
