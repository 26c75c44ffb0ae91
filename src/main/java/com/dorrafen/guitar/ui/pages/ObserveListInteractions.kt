package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Suspends while collecting; every list interaction goes to the collector holding following.
 */
private suspend fun observeListInteractions(
    list: LazyListState,
    following: MutableState<Boolean>,
) {
    list.interactionSource.interactions.collect(InteractionFollowCollector(following))
}
