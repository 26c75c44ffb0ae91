/*
 * Draws the progress area of a firmware update from a session state and a view model. Invoking an
 * instance as a composable reads state.value each time, so the block redraws whenever the session
 * publishes new state. While waitingForRestart is set, it shows a small spinner beside the status
 * text. Otherwise it shows a progress bar and a percent line, plus a throughput summary when the
 * stage is IMAGE and a time estimate exists. A cancel button is added whenever canCancel holds.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrafen.guitar.R
import com.dorrafen.guitar.ota.D15OTASession
import com.dorrafen.guitar.ui.AppViewModel

internal class FirmwareProgressSection(
    private val state: State<D15OTASession.State>,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke() {
        if (state.value.waitingForRestart) {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
                Text(
                    state.value.status,
                    color = Color.White
                )
            }
        } else {
            LinearProgressIndicator(
                progress = { state.value.progress },
                modifier = Modifier.fillMaxWidth()
            )
            // The percent assumes progress is a fraction, and toInt truncates, so 0.42 shows 42
            // and 0.999 shows 99.
            Text(
                stringResource(
                    R.string.firmware_progress,
                    state.value.status,
                    (state.value.progress * 100).toInt()
                ),
                color = Color.White
            )

            state.value.estimatedRemainingSeconds?.let { seconds ->
                if (state.value.stage == D15OTASession.Stage.IMAGE) {
                    // bytesPerSecond is divided by 1000 to show thousands of bytes per second, so
                    // 250000 becomes 250.
                    Text(
                        stringResource(
                            R.string.firmware_transfer_summary,
                            (state.value.bytesPerSecond / 1000),
                            seconds
                        ),
                        color = ConnectionGray,
                        fontSize = 13.sp
                    )
                }
            }
        }

        // This sits outside both branches, so cancel is offered even while waiting for restart, as
        // long as canCancel is true.
        if (state.value.canCancel) {
            // The click calls cancel on the session held by viewModel.otaUpdater, not on anything
            // read from state.
            TextButton(viewModel.otaUpdater.session::cancel) {
                Text(stringResource(R.string.firmware_cancel_update))
            }
        }
    }
}
