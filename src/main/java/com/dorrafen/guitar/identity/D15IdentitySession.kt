/*
 * Takes one guitar connection through a firmware check and, when the firmware supports it, a
 * three-step board identity exchange, and publishes the progress as a StateFlow of State. connect
 * sends a tokened firmware query. receive then sends each incoming message to the MAC reply, an
 * active song proof or the identity steps; each step's request(command) expects a reply to command
 * plus eight. tick enforces the eight-second deadlines, and fail resets everything but transport
 * and firmware. Song downloads hold a SongDownloadConnection snapshot that isCurrent checks
 * against connectionGeneration, which every connect or failure increments while firing registered
 * watchers.
 */
package com.dorrafen.guitar.identity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class D15IdentitySession(
    private val send: (ByteArray) -> Unit,
    private val uptime: () -> Long,
    private val accessChanged: (Boolean) -> Unit,
) {
    data class State(
        val transport: String? = null,
        val title: String = "未连接吉他",
        val detail: String = "连接后先检查固件，再验证板子身份",
        val checking: Boolean = false,
        val allowed: Boolean = false,
        val verified: Boolean = false,
        val verifiedDeviceID: String? = null,
        val firmware: D15IdentityProtocol.Firmware? = null,
        val mac: String? = null,
    ) {
        /**
         * True only when access is allowed, no check is running, a transport is set, and verified
         * matches the firmware mode. A verified session needs identity support, an unverified one
         * needs legacy support, so verified with legacy-only firmware gives false.
         */
        val canActivateSongs: Boolean
            get() = allowed && !checking && transport != null &&
                (verified && firmware?.identitySupported == true ||
                    !verified && firmware?.legacySupported == true)
    }

    /**
     * Snapshot taken when a download starts; isCurrent compares every field except certificate by
     * value, and the certificate by digest content.
     */
    internal data class SongDownloadConnection(
        val generation: Long,
        val transport: String,
        val firmware: D15IdentityProtocol.Firmware,
        val certificate: D15IdentityProtocol.Certificate?,
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Request ids are shared by identity steps and song proofs and wrap from 16,383 back to 1.
     */
    private var request = 1 + (D15IdentityProtocol.token() % 16_000)
    private var expectedCommand = 0
    private var assembler: D15IdentityProtocol.Assembler? = null
    private var deadline = 0L
    private var firmwareToken: Int? = null
    private var macToken: Int? = null
    private var macDeadline = 0L
    /**
     * connect draws tokens until one differs from this value, so a late firmware reply to the
     * previous attempt cannot match the new token.
     */
    private var previousToken: Int? = null
    private var certificate: D15IdentityProtocol.Certificate? = null
    private var challenge: D15IdentityProtocol.Challenge? = null
    private var songProof: D15SongProofExchange? = null
    private var connectionGeneration = 0L
    /**
     * Insertion order is kept, so watchers fire in the order they were registered.
     */
    private val downloadWatchers = linkedMapOf<Long, () -> Unit>()
    private var nextWatcher = 0L

    /**
     * Throws IllegalArgumentException when songs cannot be activated; a certificate is included
     * only when the firmware requires identity.
     */
    internal fun songDownloadConnection(): SongDownloadConnection {
        val current = state.value
        require(current.canActivateSongs) { "请先连接吉他并通过兼容检查" }
        val firmware = requireNotNull(current.firmware)
        return SongDownloadConnection(
            generation = connectionGeneration,
            transport = requireNotNull(current.transport),
            firmware = firmware,
            certificate = if (firmware.requiresIdentity) requireNotNull(certificate) else null,
        )
    }

    /**
     * For a legacy snapshot (null certificate) the session must still be unverified with no
     * certificate; otherwise it must be verified with a certificate whose digest bytes equal the
     * snapshot's.
     */
    internal fun isCurrent(connection: SongDownloadConnection): Boolean {
        val current = state.value
        if (!current.canActivateSongs || connectionGeneration != connection.generation ||
            current.transport != connection.transport || current.firmware != connection.firmware
        ) return false
        val expectedCertificate = connection.certificate
        return if (expectedCertificate == null) {
            current.firmware?.legacySupported == true && !current.verified && certificate == null
        } else {
            current.verified && certificate?.digest?.contentEquals(expectedCertificate.digest) == true
        }
    }

    internal fun watchDownloadConnection(
        connection: SongDownloadConnection,
        action: () -> Unit,
    ): Long {
        val id = ++nextWatcher
        // A stale connection runs the action immediately; the id is still returned, and removing
        // it later does nothing.
        if (isCurrent(connection)) downloadWatchers[id] = action else action()
        return id
    }

    internal fun removeDownloadWatcher(id: Long) {
        downloadWatchers.remove(id)
    }

    private fun invalidateSongDownloads() {
        // Incremented first, so every isCurrent check made by a watcher already returns false.
        connectionGeneration++
        songProof?.cancel()
        songProof = null
        // Copied and cleared before calling, so watchers that register or remove entries do not
        // change the map during iteration.
        val watchers = downloadWatchers.values.toList()
        downloadWatchers.clear()
        watchers.forEach { it() }
    }

    internal fun requestSongProof(
        payload: ByteArray,
        expiresAt: Long,
        connection: SongDownloadConnection,
        complete: (Result<ByteArray>) -> Unit,
    ): Int {
        // Refused while an identity step awaits its reply or another song proof is open, because
        // both share the single request counter and response stream.
        require(isCurrent(connection) && assembler == null && songProof == null) {
            "吉他正在验证或连接已变化，请稍后重试"
        }
        // The challenge is rebuilt from the payload and certificate, and its expiry must equal the
        // caller's expiresAt.
        val expected = D15IdentityProtocol.serverChallenge(payload, requireNotNull(connection.certificate))
        require(expected.expires == expiresAt) { "歌曲验证时间不一致，请重试" }
        val id = request.let { if (it == 16_383) 1 else it + 1 }.also { request = it }
        songProof = D15SongProofExchange(
            request = id,
            transport = connection.transport,
            deadline = uptime() + 8_000,
            uptime = uptime,
            isCurrent = { isCurrent(connection) },
            complete = {
                // 仅当仍是本次请求时才清除
                if (songProof?.request == id) songProof = null
                complete(it)
            },
        )
        // Before each frame the loop checks that this exchange is still the active one and the
        // connection is current; otherwise it stops and sends no further frames.
        try {
            D15IdentityProtocol.request(82, id, payload)
                .forEach {
                    val proof = songProof ?: return id
                    if (proof.request != id || !isCurrent(connection)) return id
                    send(it)
                }
            return id
        } catch (error: Exception) {
            // The exchange is cancelled before rethrowing so that no half-sent proof stays
            // registered.
            songProof?.cancel()
            throw error
        }
    }

    internal fun cancelSongProof(id: Int) {
        if (songProof?.request == id) songProof?.cancel()
    }

    fun connect(transport: String?) {
        // Downloads are invalidated and access is revoked before the new state is published, so
        // observers never see a new transport with old permission.
        invalidateSongDownloads()
        clearPending()
        certificate = null
        accessChanged(false)
        mutableState.value = if (transport == null) {
            State()
        } else State(
            transport = transport,
            title = "正在检查吉他固件",
            detail = "正在读取型号、版本与兼容标识",
            checking = true,
        )
        if (transport == null) return
        var token: Int
        do {
            token = D15IdentityProtocol.token()
        } while (token == previousToken)
        previousToken = token
        firmwareToken = token
        deadline = uptime() + 8_000
        send(D15IdentityProtocol.query(72, token))
    }

    /**
     * Calls connect(null) to reset, then shows checking with a transport but neither firmwareToken
     * nor assembler, so a timeout in tick reports that the MIDI channel is not ready.
     */
    fun waitingForTransport(transport: String) {
        connect(null)
        mutableState.value = State(
            transport = transport,
            title = "正在准备吉他连接",
            detail = "正在打开双向 MIDI 通道",
            checking = true,
        )
        deadline = uptime() + 8_000
    }

    fun transportUnavailable(detail: String) {
        fail("所选设备无法作为吉他连接", detail)
    }

    /**
     * With no transport this only resets to the default state.
     */
    fun retry() = connect(state.value.transport)

    private fun clearPending() {
        firmwareToken = null
        macToken = null
        assembler = null
        challenge = null
    }

    fun tick() {
        songProof?.tick()
        // The failure message depends on the pending stage: a firmware token means no version
        // reply came, no assembler means the channel never opened, otherwise the identity reply
        // was incomplete.
        if (state.value.checking && uptime() >= deadline) {
            when {
                firmwareToken != null -> fail("无法确认固件兼容性", "未收到有效版本回应。请重新检查，或使用对应型号的 USB 升级说明。")
                assembler == null -> fail("无法确认吉他连接", "双向 MIDI 通道未就绪，请断开后重新连接。")
                else -> fail("吉他身份未通过", "未收到完整身份回应，请检查连接后重试")
            }
        }
    }

    private fun fail(title: String, detail: String) {
        invalidateSongDownloads()
        clearPending()
        certificate = null
        // Transport and firmware are kept, so retry reconnects the same transport.
        mutableState.value = state.value.copy(
            title = title,
            detail = detail,
            checking = false,
            allowed = false,
            verified = false,
            mac = null,
        )
        accessChanged(false)
    }

    /**
     * Each step renews the deadline, so the eight seconds apply per step, not to the whole
     * exchange.
     */
    private fun request(command: Int, payload: ByteArray = ByteArray(0)) {
        request = if (request == 16_383) 1 else request + 1
        expectedCommand = command + 8
        assembler = D15IdentityProtocol.Assembler(expectedCommand, request)
        deadline = uptime() + 8_000
        D15IdentityProtocol.request(command, request, payload).forEach(send)
    }

    private fun allow(verified: Boolean, title: String, detail: String) {
        // Only for a verified session: the serial, a colon, then lowercase hex of the SHA-256 of
        // the public key; masking with 0xff turns byte -1 into "ff" rather than a sign-extended
        // value.
        val digest = certificate?.takeIf { verified }?.let {
            "${it.serial}:" + java.security.MessageDigest.getInstance("SHA-256")
                .digest(it.publicKey).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }
        mutableState.value = state.value.copy(
            title = title,
            detail = detail,
            checking = false,
            allowed = true,
            verified = verified,
            verifiedDeviceID = digest,
        )
        accessChanged(true)
        // After access is granted a MAC query follows with its own four-second window; a missing
        // reply leaves mac null and does not fail the session.
        macToken = D15IdentityProtocol.token()
        macDeadline = uptime() + 4_000
        send(D15IdentityProtocol.query(74, requireNotNull(macToken)))
    }

    fun receive(bytes: ByteArray, transport: String): Boolean {
        val firmware = D15IdentityProtocol.belongs(bytes, 1, 73)
        val mac = D15IdentityProtocol.belongs(bytes, 1, 75)
        val response = D15IdentityProtocol.belongs(bytes, 2)
        // False means the bytes are none of these kinds and belong to another handler; every other
        // path returns true, even when the message is ignored.
        if (!firmware && !mac && !response) return false
        if (state.value.transport != transport) return true
        if (mac) {
            val token = macToken
            // Accepted only while allowed, a query is pending and before its deadline; the first
            // reply that parses clears the token, so later replies are dropped.
            if (state.value.allowed && token != null && uptime() < macDeadline) {
                D15IdentityProtocol.mac(bytes, token)?.let {
                    mutableState.value = state.value.copy(mac = it)
                    macToken = null
                }
            }
            return true
        }
        // Runs the timeout check first, so a reply arriving after the deadline meets an already
        // failed session.
        tick()
        // While a song proof is open it receives every response message, even when no check is
        // running.
        if (response && songProof != null) {
            songProof?.receive(bytes, transport)
            return true
        }
        if (!state.value.checking) return true
        try {
            if (firmware) {
                val token = firmwareToken ?: return true
                val status = D15IdentityProtocol.firmware(bytes, token) ?: return true
                firmwareToken = null
                mutableState.value = state.value.copy(firmware = status)
                // Legacy support is checked first, so firmware reporting both modes is allowed
                // without the identity exchange.
                when {
                    status.legacySupported -> allow(
                        false,
                        "${status.hardwareName} 固件兼容",
                        "配套固件检查通过，可演奏；此型号未验证身份证书。",
                    )
                    status.identitySupported -> {
                        mutableState.value = state.value.copy(
                            title = "正在验证吉他身份",
                            detail = "固件兼容，正在读取板子身份",
                        )
                        request(80)
                    }
                    else -> fail(
                        "吉他固件需要升级",
                        "当前型号或兼容标识不符合配套要求。请使用对应型号的升级包和 USB 升级说明，勿刷其他型号。",
                    )
                }
                return true
            }

            val received = assembler ?: return true
            val frame = D15IdentityProtocol.decode(bytes)
            // Frames with another request id or command, such as replies to an earlier attempt,
            // are dropped without failing.
            if (frame.request != request || frame.command != expectedCommand) return true
            // append returns null until the full response is assembled.
            val response = received.append(frame) ?: return true
            assembler = null
            // Every identity reply must start with these two status bytes; otherwise the exception
            // below fails the session with this message.
            if (response.size < 2 || response[0] != 0x00.toByte() || response[1] != 0x07.toByte()) {
                throw IllegalArgumentException("板子身份未就绪")
            }
            when (expectedCommand) {
                88 -> {
                    require(response.size == 2)
                    mutableState.value = state.value.copy(detail = "正在验证板子证书")
                    request(81)
                }
                89 -> {
                    val certificate = D15IdentityProtocol.certificate(
                        response.copyOfRange(2, response.size),
                    )
                    val firmware = requireNotNull(state.value.firmware)
                    // Hardware 4 must pair with profile board1_e and revision E, hardware 3 with
                    // legacy_c and revision C; any other combination fails.
                    require(
                        firmware.hardware == 4 && certificate.profile == "board1_e" &&
                            certificate.revision == "E" ||
                            firmware.hardware == 3 && certificate.profile == "legacy_c" &&
                            certificate.revision == "C",
                    ) { "板子证书与固件型号不匹配" }
                    this.certificate = certificate
                    challenge = D15IdentityProtocol.challenge(certificate)
                    mutableState.value = state.value.copy(detail = "正在验证板子持有的私钥")
                    request(82, challenge!!.payload)
                }
                90 -> {
                    val value = requireNotNull(challenge)
                    challenge = null
                    val certificate = requireNotNull(certificate)
                    // The return value is ignored, so allow is reached only when this call does
                    // not throw.
                    D15IdentityProtocol.response(
                        response.copyOfRange(2, response.size),
                        value,
                        certificate,
                    )
                    allow(
                        true,
                        "吉他身份已验证",
                        "${certificate.serial} · 正式身份",
                    )
                }
            }
        } catch (error: Exception) {
            // The title depends on whether the failing message was the firmware reply; the
            // exception message becomes the detail when present.
            fail(
                if (firmware) "无法确认固件兼容性" else "吉他身份未通过",
                error.message ?: "回应无效，请重新检查",
            )
        }
        return true
    }
}
