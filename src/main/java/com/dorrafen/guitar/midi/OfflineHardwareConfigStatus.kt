/*
 * Holds the offline hardware-config state; the defaults mean not connected and nothing pending.
 */
package com.dorrafen.guitar.midi

data class OfflineHardwareConfigStatus(
    val hasPendingChanges: Boolean = false,
    val pendingCount: Int = 0,
    val shouldResolveOnConnection: Boolean = false,
    val isConnected: Boolean = false,
)
