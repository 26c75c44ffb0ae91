/*
 * Builds and checks identity messages that start with 0xf0 and a fixed four-byte header, then
 * carry a version byte, a command byte, data bytes below 128, a 14-bit additive checksum and a
 * closing 0xf7. Version 1 messages are short queries and replies that echo a random token. Version
 * 2 messages carry payloads split across numbered frames; decode reads one frame and Assembler
 * joins the frames of one reply. A joined certificate must pass Certificate.verified against the
 * built-in root key before challenge can bind a signing request to it, and response then checks
 * the device's signature within that challenge's time window.
 */
package com.dorrafen.guitar.identity

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec

/**
 * The opt-in is for hexToByteArray, which is used to read the root key.
 */
@OptIn(ExperimentalStdlibApi::class)
object D15IdentityProtocol {
    /**
     * The certificate must name this suite, and every challenge writes it into the signed payload.
     */
    private const val SUITE = "rsa3072-pkcs1-sha256"
    // 根公钥：384 字节模数后接 4 字节公钥指数
    private val productionRoot = "ca146f63837ad35b5a8831302b09c6bfe0dc2760281ba8420b810befbc40926d9a525f1e32086d71ce7ace70f9ef5f16da0819d3073e3a5f6856a9f60de574188c4a39291876ae693b978e101a0b482ca44a5917775d9dc2989a2e40ffb801fffbb4a117564c87c98b01cfbd3be6086bb0d28799fddc1c5e2b950c81a171d66146fe8a9a77ff956be10ccc8fea0befb61efeeecfd39f426fe88fb8954259ecb55bce0133e133c8047411a9aeb782da2f2f363dd7c26027a722610d2277cd52c220f561d3db0a132d810b7c69c33a6b1311b98132d1d236842ec8fea45f89362929c8ec6aa80a08d43bb0126914e9171a10c6e1ddcbb41ee4184cf9cbfcce29ccda9c02f511bbac7170f2e002d264bea0baf7313d16ce843ddebb9ec166d6cffb6575208d30081ac8e8f4ac8502241412a396252011480e88795f853aeb647a4163cd184c5ab4104282193fa53baf31751fa5212b68f357deb4a5da76bbe8ad249bd530d1767e84cb6e1c4a0e32d238863dfc0d5d035a025ecd8f81399f26c1ff00010001"
        .hexToByteArray()
    /**
     * One generator serves tokens, challenge nonces and randomBytes.
     */
    private val random = SecureRandom()

    // 检查消息头和版本，可选检查命令字
    fun belongs(bytes: ByteArray, version: Int, command: Int? = null): Boolean{
        // The size check comes first so that bytes[5] is never read out of range. Bytes are
        // compared as unsigned values, so the signed byte -16 matches 0xf0.
        return bytes.size >= 6 && bytes.take(5).map { it.toUnsignedInt() } ==
                listOf(0xf0, 0x7d, 0x15, 0x45, version) && (command == null || bytes[5].toUnsignedInt() == command)}
    // 追加 14 位校验和（拆成两个 7 位值）和结束字节 0xf7
    private fun finish(bytes: List<Int>): ByteArray{
        // The sum skips only the leading 0xf0, so the header, version and command bytes are all
        // counted.
        val parity = bytes.drop(1).sum()
        // The sum is stored low seven bits first: a sum of 0x1234 is written as 0x34, then 0x24.
        return (bytes + listOf(parity and 0x7f, (parity and 0x3fff) shr 7, 0xf7)).map(Int::toByte).toByteArray()}
    // 转为无符号值，并检查消息格式与校验和
    private fun checked(bytes: ByteArray): List<Int>{
        val data = bytes.map { it.toUnsignedInt() }
        // Thirteen bytes is the length of a query, the shortest message. Every byte between the
        // first and the closing 0xf7 must fit in seven bits.
        require(data.size >= 13 && data.last() == 0xf7 && data.subList(1, data.lastIndex).all { it < 128 }) { "消息格式错误" }
        // The sum covers the same range finish adds up: from after 0xf0 up to, but not including,
        // the two checksum bytes.
        require(data.subList(1, data.size - 3).sum() and 0x3fff == data[data.size - 3] or (data[data.size - 2] shl 7)) { "消息校验和错误" }
        return data
    }

    // 负载按 64 字节分帧，每 7 字节前加一个存放最高位的字节
    fun request(command: Int, request: Int, payload: ByteArray = ByteArray(0)): List<ByteArray>{
        // The request id must fit in two 7-bit bytes. Only commands 0x50 and 0x51 (no payload) and
        // 0x52 (1 to 192 bytes, so at most three frames) are accepted.
        require(request in 0..0x3fff && when (command) {
            0x50, 0x51 -> payload.isEmpty()
            0x52 -> payload.size in 1..192
            else -> false
        })
        // An empty payload still gives one frame, of length zero, so every request sends at least
        // one message.
        val chunks = if (payload.isEmpty()) listOf(listOf<Byte>()) else payload.toList().chunked(64)
        return chunks.mapIndexed { sequence, chunk ->
            val frame = mutableListOf(0xf0, 0x7d, 0x15, 0x45, 0x02, command, request and 0x7f,
                (request shr 7) and 0x7f, sequence, chunks.size, chunk.size)
            chunk.chunked(7).forEach { part ->
                val high = part.mapIndexed { index, byte -> (byte.toUnsignedInt() shr 7) shl index }.sum()
                frame.add(high)
                frame.addAll(part.map { it.toUnsignedInt() and 0x7f })
            }
            finish(frame)
        }
    }

    data class Frame(val command: Int, val request: Int, val sequence: Int, val count: Int, val payload: ByteArray)

    // 解析一帧身份回复，还原按 7 位编码的负载
    fun decode(bytes: ByteArray): Frame{
        /**
         * A frame is 14 bytes plus its payload plus one high-bit byte for each group of up to
         * seven bytes. An empty frame is 14 bytes; a full 64-byte frame is 14 + 64 + 10 = 88.
         */
        require(belongs(bytes, 2) && bytes.size in 14..88) { "身份消息格式错误" }
        val data = checked(bytes)
        /**
         * The length byte at index 10 must match the frame's real size exactly, and the sequence
         * number must be below the frame count.
         */
        require(data[10] <= 64 && data.size == data[10] + 14 + (data[10] + 6) / 7 && data[9] > 0 && data[8] < data[9])
        val payload = ByteArray(data[10]); var source = 11; var target = 0
        for (group in 0 until (payload.size + 6) / 7) {
            // The last group may hold fewer than seven bytes.
            val count = minOf(7, payload.size - target); val parts = data[source++]
            // The high-bit byte may not set bits for bytes the group does not have.
            require(parts shr count == 0)
            repeat(count) { index ->
                payload[target++] = (data[source++] or (((parts shr index) and 1) shl 7)).toByte()
            }
        }
        return Frame(data[5], data[6] or (data[7] shl 7), data[8], data[9], payload)
    }

    /**
     * Joins the frames of one reply for a single command and request id. Frames must arrive in
     * sequence order, and the total may not exceed maximum bytes.
     */
    class Assembler(
        private val command: Int,
        private val request: Int,
        private val maximum: Int = 1026,
    ){
        private val buffer = java.io.ByteArrayOutputStream()
        private var sequence = 0
        /**
         * The count stays unset until the first frame, and every later frame must report the same
         * count.
         */
        private var count: Int? = null
        private var finished = false
        fun append(frame: Frame): ByteArray?{
            // Any bad frame clears the buffer and marks the assembler finished, so every later
            // append also throws; a new Assembler is needed to retry.
            if (finished || frame.command != command || frame.request != request || frame.sequence != sequence || !accepts(frame)) {
                finished = true
                buffer.reset()
                throw IllegalStateException("身份回复顺序或长度错误")}
            count = frame.count
            buffer.write(frame.payload)
            sequence += 1
            // Returns null until the last frame arrives, then returns the whole payload once.
            if (sequence != count) return null
            finished = true
            return buffer.toByteArray()
        }
        /**
         * With the default maximum of 1026, at most (1026 + 63) / 64 = 17 frames are allowed.
         * Every frame except the last must carry a full 64 bytes.
         */
        private fun accepts(frame: Frame): Boolean = frame.count in 1..((maximum + 63) / 64) &&
                (count == null || count == frame.count) && frame.sequence < frame.count && frame.payload.size in
                1..64 && (frame.sequence + 1 >= frame.count || frame.payload.size == 64) &&
                buffer.size() + frame.payload.size <= maximum}

    fun validFirmwareVersion(version: String): Boolean = Regex("[A-Za-z0-9_.-]{1,24}").matches(version)

    data class Firmware(val hardware: Int, val compatibility: Int, val requiresIdentity: Boolean, val version: String){
        // Hardware code 4 is shown as HW5; every other code is shown as its own number.
        val hardwareName: String get() = if (hardware == 4) "HW5" else "HW$hardware"
        val identitySupported: Boolean get() = hardware in 3..4 && compatibility == 1 && requiresIdentity
        val legacySupported: Boolean get() = hardware in 1..3 && compatibility == 1 && !requiresIdentity && validFirmwareVersion(version)}

    /**
     * The token is sent as four 7-bit groups, low bits first. This gives a 13-byte message, the
     * smallest length checked accepts.
     */
    fun query(command: Int, token: Int): ByteArray{
        return finish(listOf(0xf0, 0x7d, 0x15, 0x45, 0x01, command) + (0..3).map { (token shr it * 7) and 0x7f })}

    fun firmware(bytes: ByteArray, token: Int): Firmware?{
        // A reply is 19 fixed bytes plus a version string of 1 to 24 bytes, so its length is
        // between 20 and 43.
        require(belongs(bytes, 1, 0x49) && bytes.size in 20..43)
        val data = checked(bytes)
        // Byte 14 must be 0 or 1, because it becomes the identity flag.
        require(data[15] in 1..24 && data.size == data[15] + 19 && data[10] == 1 && data[11] in 1..4 && data[14] and 0x7e == 0)
        var actual = 0; (0..3).forEach { actual += data[it + 6] shl 7 * it }
        // A reply with a different token returns null, but a malformed reply throws.
        if (actual != token) return null
        return Firmware(data[11], data[12] or (data[13] shl 7), data[14] == 1,
            bytes.copyOfRange(16, 16 + data[15]).toString(Charsets.US_ASCII).also { require(validFirmwareVersion(it)) })}

    /**
     * Every failure gives null here, including bad format, a bad checksum or a different token.
     */
    fun mac(bytes: ByteArray, token: Int): String? = runCatching {
        require(belongs(bytes, 1, 0x4b) && bytes.size == 25); val data = checked(bytes)
        var actual = 0; (0..3).forEach { actual += data[it + 6] shl 7 * it }
        require(actual == token && (0..5).all { data[it * 2 + 11] <= 1 })
        // Each address byte is sent as a low 7-bit byte followed by a high bit. For example, 0x7f
        // then 0x01 gives 0xff.
        val values = (0..5).map { (data[it * 2 + 11] shl 7) or data[it * 2 + 10] }
        // An address that is all zeros or all 0xff is rejected, and so is one whose first byte has
        // its lowest bit set.
        require(values.any { it != 0 } && values.any { it != 0xff } && values[0] and 1 == 0)
        values.joinToString(":") { "%02X".format(it) }}.getOrNull()

    /**
     * The private constructor means a Certificate can only come from verified. The getters hand
     * out copies, so callers cannot change the stored bytes.
     */
    class Certificate private constructor(
        private val wireBytes: ByteArray, val serial: String, val profile: String, val revision: String, private val keyBytes: ByteArray,
        private val digestBytes: ByteArray, val notBefore: Long, val notAfter: Long){
        val wire: ByteArray get() = wireBytes.copyOf()
        val publicKey: ByteArray get() = keyBytes.copyOf()
        val digest: ByteArray get() = digestBytes.copyOf()
        companion object{ fun verified(wire: ByteArray, now: Long): Certificate{
            // The last 384 bytes are the signature; everything before them is the signed body,
            // which Reader reads field by field.
            require(wire.size in 385..1024); val body = wire.copyOfRange(0, wire.size - 384); val reader = Reader(body)
            reader.expect("GITA-ID-CERT-V2\u0000".toByteArray()); reader.expect(byteArrayOf(2))
            require(reader.label() == SUITE)
            require(reader.label() == "production" && reader.label() == "prod-gita-20261009") { "板子证书的签发者不受信任" }
            // These 16 bytes are skipped without being checked.
            reader.take(16); val serial = reader.label(); val profile = reader.label(); val revision = reader.label()
            require(profile == "board1_e" && revision == "E" || profile == "legacy_c" && revision == "C")
            // publicKey is called here only to reject a badly formed key early; its result is
            // discarded.
            require(reader.label() == "ds-rsa-v2"); val key = reader.take(388); publicKey(key)
            // ByteBuffer reads the times as big-endian 8-byte values, and no bytes may follow
            // them.
            val start = reader.time(); val end = reader.time(); require(!reader.buffer.hasRemaining() && start < end)
            require(now in start until end) { "板子证书不在有效期内，请核对手机日期" }
            // The root signature is checked only after every field check has passed.
            verify(productionRoot, body, wire.copyOfRange(body.size, wire.size))
            // The SHA-256 digest of the body, without the signature, ties each challenge to this
            // certificate.
            return Certificate(wire.copyOf(), serial, profile, revision, key, MessageDigest.getInstance("SHA-256").digest(body), start, end)
        }}
    }

    data class Challenge(val payload: ByteArray, val issued: Long, val expires: Long)

    fun certificate(wire: ByteArray, now: Long = System.currentTimeMillis() / 1000): Certificate{
        return Certificate.verified(wire, now)
    }

    fun challenge(cert: Certificate, now: Long = System.currentTimeMillis() / 1000): Challenge{
        require(now in cert.notBefore until cert.notAfter) { "板子证书不在有效期内，请核对手机日期" }
        // The window is 30 seconds, cut short at the certificate's end. With now = 1000 and
        // notAfter = 1010, expires becomes 1010.
        val stream = java.io.ByteArrayOutputStream(); val expires = minOf(now + 30, cert.notAfter); require(expires > now)
        // DataOutputStream writes the lengths and times big-endian. The signed payload holds the
        // magic text, version 2, three labels each with a length prefix, 48 random bytes, the
        // certificate digest and both times.
        java.io.DataOutputStream(stream).use {
            it.write("GITA-ID-PROOF-V2\u0000".toByteArray())
            it.writeByte(2)
            listOf(SUITE, "production", "gita-device-proof-v2").forEach { value ->
                it.writeShort(value.length)
                it.writeBytes(value)
            }
            it.write(randomBytes(16)); it.write(randomBytes(32)); it.write(cert.digest)
            it.writeLong(now); it.writeLong(expires)
        }
        return Challenge(stream.toByteArray(), now, expires)
    }

    /**
     * Returns nothing on success and throws if any check fails. The time is read again, so a clock
     * moved back before issued also fails.
     */
    fun response(signature: ByteArray, challenge: Challenge, cert: Certificate, now: Long = System.currentTimeMillis() / 1000){
        require(now in cert.notBefore until cert.notAfter) { "板子证书不在有效期内，请核对手机日期" }
        require(now in challenge.issued until challenge.expires) { "身份挑战已超时或手机时钟发生变化" }
        verify(cert.publicKey, challenge.payload, signature)
    }

    internal fun serverChallenge(payload: ByteArray, cert: Certificate): D15SongProofPayload {
        return D15SongProofPayload.parse(payload, cert.digest, cert.notAfter)
    }

    fun randomBytes(size: Int): ByteArray{
        return ByteArray(size).also(random::nextBytes)}
    fun token(): Int{
        // The bound is 2^28, so every token fits in the four 7-bit groups that query sends.
        return random.nextInt(0x10000000)}

    private class Reader(bytes: ByteArray){
        val buffer = ByteBuffer.wrap(bytes)
        fun take(n: Int): ByteArray{
            require(n in 0..buffer.remaining())
            return ByteArray(n).also(buffer::get)
        }
        fun expect(bytes: ByteArray){
            require(take(bytes.size).contentEquals(bytes)) { "板子证书格式错误" }
        }
        fun label(): String{
            require(buffer.remaining() >= 2)
            // The length prefix is two bytes read without a sign, and it must be between 1 and 32.
            val size = buffer.short.toInt() and 0xffff
            require(size in 1..32)
            val value = take(size).toString(Charsets.US_ASCII)
            require(value.matches(Regex("[A-Za-z0-9_.-]+")))
            return value
        }
        fun time(): Long{
            // If fewer than eight bytes remain, ByteBuffer throws BufferUnderflowException instead
            // of a require failure.
            val value = buffer.long
            require(value >= 0)
            return value
        }
    }

    private fun publicKey(raw: ByteArray): PublicKey{
        // The input is a 384-byte modulus followed by exponent bytes 00 01 00 01. The modulus must
        // have its top bit set, so it is a full 3072 bits, and must be odd.
        require(raw.size == 388 && raw[0].toUnsignedInt() and 0x80 != 0 && raw[383].toUnsignedInt() and 1 == 1 &&
                raw.copyOfRange(384, 388).contentEquals(byteArrayOf(0, 1, 0, 1))) { "身份公钥格式错误" }
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, raw.copyOfRange(0, 384)), BigInteger.valueOf(65537)))
    }

    private fun verify(key: ByteArray, message: ByteArray, signature: ByteArray){
        // A 3072-bit key gives a signature of exactly 384 bytes.
        require(signature.size == 384)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey(key))
        verifier.update(message)
        require(verifier.verify(signature)) { "身份签名验证失败" }
    }
    private fun Byte.toUnsignedInt(): Int = toInt() and 0xff
}
