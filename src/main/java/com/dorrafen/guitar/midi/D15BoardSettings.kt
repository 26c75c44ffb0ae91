/*
 * Bundles three D15DeviceSettingsSession instances (volume, feedback, eq) that share one send
 * callback, clock and sequence source, and forwards board-level calls to them. receive offers
 * incoming bytes to volume, then feedback, then eq, stopping at the first session that accepts
 * them. The edit helpers check or clamp values before calling a session's edit. It also remembers
 * the last non-zero volume step so toggleMute can restore it.
 */
package com.dorrafen.guitar.midi

import kotlin.math.roundToInt

class D15BoardSettings(
    send: (ByteArray) -> Unit,
    now: () -> Long,
    nextSequence: () -> Int,
) {
    /**
     * Volume polls the device, and its persistentChange check compares only gains, so a reply
     * differing from the request only in step does not count.
     */
    val volume = D15DeviceSettingsSession(
        initial = D15VolumeValues(),
        title = "音量",
        send = send,
        now = now,
        nextSequence = nextSequence,
        encode = { values, action, sequence, _ ->
            D15SpeakerVolumeFrame.request(sequence, action, values.step, values.gains)
        },
        decode = { payload ->
            // Replies with a status above 2 are ignored.
            D15SpeakerVolumeFrame.reply(payload)
                ?.takeIf { it.status <= 2 }
                ?.let { D15DeviceSettingsSession.Reply(it.sequence, it.status, D15VolumeValues(it.step, it.gains)) }
        },
        debounceMillis = 150,
        polls = true,
        persistentChange = { actual, requested -> actual.gains != requested.gains },
    )

    /**
     * Only feedback passes includeRipple to its encoder, sets an autosave delay and reads
     * supportsRipple from replies.
     */
    val feedback = D15DeviceSettingsSession(
        initial = D15FeedbackValues(),
        title = "灯光",
        send = send,
        now = now,
        nextSequence = nextSequence,
        encode = { values, action, sequence, includeRipple ->
            D15DeviceFeedback.request(values, action, sequence, includeRipple)
        },
        decode = { payload ->
            D15DeviceFeedback.reply(payload)
                ?.let { D15DeviceSettingsSession.Reply(it.sequence, it.status, it.values, it.supportsRipple) }
        },
        debounceMillis = 120,
        autosaveMillis = 800L,
    )

    val eq = D15DeviceSettingsSession(
        initial = D15EqValues(),
        title = "均衡器与混响",
        send = send,
        now = now,
        nextSequence = nextSequence,
        encode = { values, action, sequence, _ ->
            D15SpeakerEqFrame.request(values, action, sequence)
        },
        decode = { payload ->
            D15SpeakerEqFrame.reply(payload)
                ?.let { D15DeviceSettingsSession.Reply(it.sequence, it.status, it.values) }
        },
        debounceMillis = 180,
    )

    /**
     * Step restored by toggleMute; it starts at 3 and returns to 3 on disconnect.
     */
    private var lastAudibleVolumeLevel = 3

    fun editEq(value: D15EqValues) {
        if (value.valid) eq.edit(value)
    }

    fun resetEq() {
        eq.edit(D15EqValues())
    }

    fun connection(connected: Boolean) {
        if (!connected) lastAudibleVolumeLevel = 3
        volume.connection(connected)
        feedback.connection(connected)
        eq.connection(connected)
    }

    fun setVisible(visible: Boolean) {
        volume.setVisible(visible)
        feedback.setVisible(visible)
    }

    fun tick() {
        volume.tick()
        feedback.tick()
        eq.tick()
    }

    fun receive(bytes: ByteArray): Boolean {
        // When volume accepts the bytes, a connected, ready, non-zero step is remembered, and the
        // bytes are not offered to feedback or eq.
        if (volume.receive(bytes)) {
            val state = volume.state.value
            if (state.connected && state.ready && state.values.step > 0) {
                lastAudibleVolumeLevel = state.values.step
            }
            return true
        }
        return feedback.receive(bytes) || eq.receive(bytes)
    }

    fun selectVolume(step: Int) {
        if (step !in 0..4) return
        // The remembered level changes only when the session accepts the edit and the step is
        // above 0, so muting keeps the previous level.
        if (volume.edit(volume.state.value.values.copy(step = step)) && step > 0) {
            lastAudibleVolumeLevel = step
        }
    }

    fun toggleMute() {
        // For example, at step 0 with a remembered level of 2 this selects 2; at step 4 it selects
        // 0.
        val target = if (volume.state.value.values.step == 0) lastAudibleVolumeLevel else 0
        selectVolume(target)
    }

    fun editVolume(index: Int, gain: Float) {
        if (index !in 0..3 || !gain.isFinite()) return
        val current = volume.state.value.values
        // Bounds keep the four gains strictly increasing: index 0 has a floor of 5, index 3 a
        // ceiling of 45, and every other index stays one inside its neighbours.
        val low = if (index == 0) 5 else current.gains[index - 1] + 1
        val high = if (index == 3) 45 else current.gains[index + 1] - 1
        val gains = current.gains.toMutableList()
        // For example, a gain of 1.24 becomes 12; with neighbours 10 and 20 it is clamped to the
        // range 11..19.
        gains[index] = (gain * 10).roundToInt().coerceIn(low, high)
        // Editing gain index i also selects step i+1, so the edited level becomes the active one.
        val level = index + 1
        if (volume.edit(D15VolumeValues(level, gains))) {
            lastAudibleVolumeLevel = level
        }
    }

    fun resetVolume() {
        if (volume.edit(D15VolumeValues())) {
            lastAudibleVolumeLevel = 3
        }
    }

    fun editFeedback(next: D15FeedbackValues) {
        val current = feedback.state.value
        if (!next.valid) return
        // Without supportsOptions, an edit goes through only if it leaves ripple unchanged; any
        // other edit is dropped.
        if (current.supportsOptions || next.ripple == current.values.ripple) {
            feedback.edit(next)
        }
    }

    fun resetFeedback() {
        val current = feedback.state.value
        val defaults = D15FeedbackValues()
        editFeedback(
            if (current.supportsOptions) {
                defaults
            } else {
                defaults.copy(ripple = current.values.ripple)
            },
        )
    }
}
