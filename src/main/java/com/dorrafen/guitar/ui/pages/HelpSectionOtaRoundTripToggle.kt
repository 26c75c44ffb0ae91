/*
 * Forwards a Boolean toggle to the view model's OTA round-trip testing setting.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.ui.AppViewModel

internal class HelpSectionOtaRoundTripToggle(
    private val viewModel: AppViewModel,
) : Function1<Boolean, Unit> {
    override operator fun invoke(enabled: Boolean) {
        viewModel.setOTARoundTripTesting(enabled)
    }
}
