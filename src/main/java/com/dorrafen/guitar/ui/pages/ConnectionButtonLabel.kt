/*
 * Renders the bold red label of the connection sheet's action button.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorrafen.guitar.R

@Composable
internal fun RowScope.ConnectionButtonLabel(bleConnected: State<Boolean>) {
    // The label switches with the connection state, reading disconnect while connected and cancel
    // otherwise. Reading value makes the text recompose whenever that state changes.
    Text(
        text = stringResource(if (bleConnected.value) R.string.connection_disconnect else R.string.connection_cancel),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = Color(0xFFFF3B30),
    )
}
