/*
 * Tests three device-settings link layers. Each is given a sink that collects the SysEx frames it
 * sends, a clock read from `now` and, where needed, a sequence supplier, so replies can be matched
 * to requests byte by byte. Board settings cover volume read, debounced apply, save and mute. Tail
 * modes cover a single pending selection that only a reply with matching flags confirms. Key
 * guidance covers the capability handshake that must come before hint frames. In board frames the
 * command is at index 5, the action at 6 and the sequence at 7.
 */
package com.dorrafen.guitar.midi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceSettingsTest {
    private val sent = mutableListOf<ByteArray>()
    private var now = 0L
    private var sequence = 0
    /**
     * The last sent frame as unsigned ints, so indexes line up with the byte layout.
     */
    private val last get() = sent.last().map { it.toInt() and 0xFF }

    /**
     * The reply echoes `last[7]`, so it answers the most recent request. `status` 1 marks a
     * completed save.
     */
    private fun volumeReply(status: Int, step: Int, gains: List<Int>) =
        frame(0x3E, listOf(status, last[7], step) + gains)

    @Test
    fun boardSettingsReadApplyAndSaveAgainstReplyFrames() {
        val board = D15BoardSettings({ sent += it }, { now }, { ++sequence })
        board.connection(true)
        assertTrue(sent.isEmpty())
        board.setVisible(true)
        // Volume and lights are read (action 0); EQ only when its own page shows it.
        assertEquals(listOf(0x3D to 0, 0x42 to 0), sent.map { it[5].toInt() to it[6].toInt() })
        val feedbackRead = sent[1].map { it.toInt() and 0xFF }
        // The lights reply answers the second request by its own sequence.
        assertTrue(board.receive(frame(0x43, listOf(0, feedbackRead[7], 50, 25, 70, 3, 6))))
        assertTrue(board.feedback.state.value.supportsOptions)
        // Removing the lights request makes `last` the volume request again, so the volume reply
        // below carries its sequence.
        sent.removeAt(1)
        assertTrue(board.receive(volumeReply(0, 2, listOf(10, 20, 30, 40))))
        assertEquals(D15VolumeValues(2, listOf(10, 20, 30, 40)), board.volume.state.value.values)
        assertTrue(board.volume.state.value.ready)

        // Edits change the local values at once and mark them dirty. Nothing is sent until 150 ms
        // have passed and tick runs.
        board.editVolume(0, 1.54f)
        val edited = D15VolumeValues(1, listOf(15, 20, 30, 40))
        assertEquals(edited, board.volume.state.value.values)
        assertTrue(board.volume.state.value.dirty)
        board.tick()
        assertEquals(1, sent.size)  // the apply waits for the debounce
        now += 150
        board.tick()
        // The apply frame: command, action 1, the sequence, the step, then the four gains.
        assertEquals(listOf(0x3D, 1, last[7], 1, 15, 20, 30, 40), last.subList(5, 13))
        assertTrue(board.receive(volumeReply(0, 1, edited.gains)))
        // save sends action 2 and stays in saving until a reply with status 1 arrives.
        board.volume.save()
        assertEquals(2, last[6])
        assertTrue(board.volume.state.value.saving)
        assertTrue(board.receive(volumeReply(1, 1, edited.gains)))
        val saved = board.volume.state.value
        assertFalse(saved.dirty || saved.saving || saved.busy)
        assertEquals("已保存到吉他，重启仍保留", saved.status)

        // Mute and back to the last audible step.
        board.toggleMute()
        now += 150; board.tick()
        assertEquals(0, last[8])
        board.receive(volumeReply(0, 0, edited.gains))
        board.toggleMute()
        now += 150; board.tick()
        assertEquals(1, last[8])
    }

    @Test
    fun boardSettingsRejectMismatchedRepliesAndTimeOut() {
        val board = D15BoardSettings({ sent += it }, { now }, { ++sequence })
        board.connection(true)
        board.volume.setVisible(true)
        // Step 3 with the default gains becomes the current value.
        board.receive(volumeReply(0, 3, D15SpeakerVolumeFrame.defaults))
        board.selectVolume(4)
        now += 150; board.tick()
        // Another sequence is claimed but leaves the request pending.
        assertTrue(board.receive(frame(0x3E, listOf(0, (last[7] + 1) and 0x7F, 4) + D15SpeakerVolumeFrame.defaults)))
        assertTrue(board.volume.state.value.busy)
        // The guitar applied something else than was sent.
        board.receive(volumeReply(0, 2, D15SpeakerVolumeFrame.defaults))
        assertFalse(board.volume.state.value.ready)
        // After the mismatch, selectVolume is ignored, so the step stays at 4.
        board.selectVolume(1)
        assertEquals(4, board.volume.state.value.values.step)

        // Reading again restores readiness, so another selection can be applied.
        board.volume.read()
        board.receive(volumeReply(0, 3, D15SpeakerVolumeFrame.defaults))
        board.selectVolume(2)
        now += 150; board.tick()
        // Two seconds after the apply with no reply, tick reports a timeout and marks the state
        // not ready.
        now += 2_000; board.tick()
        assertFalse(board.volume.state.value.ready)
        assertTrue(board.volume.state.value.status.startsWith("未收到音量设置回应"))
        // Reply parsing rejects the gain list 20, 20, 30, 40 even though the frame is well formed.
        assertNull(D15SpeakerVolumeFrame.reply(volumeReply(0, 3, listOf(20, 20, 30, 40))))
    }

    @Test
    fun tailModesCommitOnlyTheMatchingReply() {
        var phone: Boolean? = null
        val persisted = mutableListOf<D15TailSelection>()
        // The constructor reports the stored phone choice at once, which is why `phone` is already
        // false.
        val tail = D15TailModes(D15TailSelection(), { sent += it }, { now }, { ++sequence }, { phone = it }, { persisted += it })
        assertEquals(false, phone)
        // Without a guitar the phone choice is kept locally.
        tail.selectPhone(true)
        assertTrue(sent.isEmpty())
        assertEquals(D15TailSelection(guitar = true, phone = true), persisted.last())

        // Connecting hardware 4 sends the stored selection at once: command 0x40, flags 3 for both
        // tails on, and sequence 1. Bit 0 is the guitar and bit 1 the phone.
        tail.connection(4)
        assertEquals(listOf(0x40, 3, 1), last.subList(5, 8))
        tail.selectGuitar(false)  // dropped while pending
        assertEquals(1, sent.size)
        assertTrue(tail.receive(frame(0x41, listOf(2, 1))))  // other flags: ignored
        assertTrue(tail.state.value.pending)
        // Flags 3 with sequence 1 match the request and end the pending state.
        assertTrue(tail.receive(frame(0x41, listOf(3, 1))))
        assertFalse(tail.state.value.pending)

        tail.selectPhone(false)
        // Two seconds without a reply fails the request and keeps the old modes. retry resends
        // flags 1 under the next sequence, 3.
        now += 2_000
        tail.tick()
        assertTrue(tail.state.value.failed)
        assertTrue(tail.state.value.modes.phone)
        tail.retry()
        assertEquals(listOf(1, 3), last.subList(6, 8))
        tail.receive(frame(0x41, listOf(1, 3)))
        assertEquals(D15TailSelection(guitar = true, phone = false), tail.state.value.modes)
        // Only the confirmed reply reports the phone choice, so the callback now gets false.
        assertEquals(false, phone)

        // Hardware 3 has no separate guitar tail: it goes out off but the choice is kept.
        tail.connection(3)
        assertEquals(0, last[6])
        tail.receive(frame(0x41, listOf(0, last[7])))
        assertEquals(D15TailSelection(guitar = true, phone = false), persisted.last())
        // The guitar choice cannot change on hardware 3, so no frame is sent and the count stays
        // at 4.
        tail.selectGuitar(false)
        assertEquals(4, sent.size)
    }

    @Test
    fun keyGuidanceLightsTheHintedKeyAfterTheCapabilityReply() {
        // The sequence supplier always returns 7, so the capability request carries 7 and only a
        // reply with 7 counts.
        val link = D15KeyGuidanceLink({ sent += it }, { 7 })
        val guidance = D15FollowGuidance(D15KeyGuidanceHint(2, D15KeyGuidancePhase.REQUIRED, "e1"), currentKey = 2)
        // Neither hardware 3 nor hardware 4 with a false flag triggers the capability request.
        link.connection("ble", 3, true)
        link.connection("ble", 4, false)
        assertTrue(sent.isEmpty())
        link.connection("ble", 4, true)
        assertEquals(listOf(0x42, 0, 7), last.subList(5, 8))
        // Hints wait for the capability reply, so this update sends nothing.
        link.update(true, guidance, 0)
        assertEquals(1, sent.size)
        link.receive(frame(0x43, listOf(0, 8, 50, 25, 70, 3, 6)))  // other sequence
        assertFalse(link.supported.value)
        link.receive(frame(0x43, listOf(0, 7, 50, 25, 70, 3, 6)))
        assertTrue(link.supported.value)

        link.update(true, guidance, 0)
        val hint = sent[1].map { it.toInt() and 0xFF }
        assertEquals(0x11, hint[5])
        assertEquals(listOf(4, 0, 20), hint.subList(10, 13))  // key 2 as bit mask, brightness
        assertEquals(2, hint[19])
        // A second frame, command 0x12, follows the hint and carries 1 and key 2.
        assertEquals(listOf(0x12, 1, 2), last.let { listOf(it[5], it[10], it[11]) })
        link.update(true, guidance, 100)
        assertEquals(3, sent.size)  // unchanged within 500 ms
        // Turning guidance off sends an all-dark hint even within 500 ms of the last one.
        link.update(false, guidance, 200)
        assertEquals(listOf(0, 0, 0), sent[3].map { it.toInt() and 0xFF }.subList(10, 13))
        // Another route starts over and waits for a new reply.
        link.connection("usb", 4, true)
        link.update(true, guidance, 300)
        assertEquals(0x42, last[5])
    }
}
