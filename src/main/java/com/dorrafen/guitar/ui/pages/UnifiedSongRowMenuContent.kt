/*
 * Builds the items of a song row's dropdown menu: a favourite toggle that always appears, followed
 * by Update, Remove and Remove recent items that appear only when their callbacks are non-null.
 * Each item sets the shared expanded state to false, closing the menu, before it runs its action.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dorrafen.guitar.R

private class UnifiedSongRowMenuContent(
    private val toggleFavorite: () -> Unit,
    private val update: (() -> Unit)?,
    private val remove: (() -> Unit)?,
    private val removeRecent: (() -> Unit)?,
    private val favorite: Boolean,
    private val actionsExpanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = {
                FavoriteMenuLabel(favorite = favorite)
            },
            onClick = {
                actionsExpanded.value = false
                toggleFavorite()
            }
        )

        // A null callback leaves the item out entirely rather than showing it disabled.
        update?.let {
            DropdownMenuItem(
                text = { Text("Update") },
                onClick = {
                    actionsExpanded.value = false
                    it()
                }
            )
        }

        remove?.let {
            DropdownMenuItem(
                text = { Text("Remove") },
                onClick = {
                    actionsExpanded.value = false
                    it()
                }
            )
        }

        removeRecent?.let {
            DropdownMenuItem(
                text = { Text("Remove recent") },
                onClick = {
                    actionsExpanded.value = false
                    it()
                }
            )
        }
    }
}

/** The favourite toggle's label in a row's menu. */
@Composable
internal fun FavoriteMenuLabel(favorite: Boolean) {
    // A favourited song gets the unfavourite label; any other song gets the favourites label.
    Text(stringResource(if (favorite) R.string.library_unfavorite else R.string.library_favorites))
}
