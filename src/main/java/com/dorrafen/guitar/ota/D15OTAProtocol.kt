/*
 * Checks a firmware update file and builds the 7-bit-safe frames that carry it to the device, then
 * decodes the device's replies. parsePackage checks the size, the header fields, the version text,
 * the application's SHA-256 and an RSA-PSS signature over the first 72 header bytes, and returns a
 * Package. uploadFrames cuts the image into 64-byte blocks, each prefixed by its offset, and wraps
 * each block with frame. reply reverses frame's encoding for incoming frames and returns null on
 * any mismatch.
 */
package com.dorrafen.guitar.ota

import com.dorrafen.guitar.identity.D15IdentityProtocol
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec

object D15OTAProtocol {
    const val HEADER_SIZE = 456
    /**
     * The application part may be at most 3 MiB (3 × 1024 × 1024 bytes).
     */
    const val MAX_SIZE = HEADER_SIZE + 3_145_728

    class Package(val hardware: Int, val version: String, val header: ByteArray, val application: ByteArray, val sha256: String, val requiresIdentity: Boolean = true, val compatibility: Int = 1) {
        fun matches(info: D15IdentityProtocol.Firmware): Boolean {
            // All three header-derived fields must equal the reported firmware's, and
            // D15OTARelease.supports must also accept it.
            return info.hardware == hardware && info.requiresIdentity == requiresIdentity &&
                    info.compatibility == compatibility &&
                    D15OTARelease.supports(info)
        }
    }

    fun parsePackage(data: ByteArray, releaseKey: PublicKey?): Package {
        // The lower bound requires at least one application byte after the header.
        require(HEADER_SIZE + 1 <= data.size && data.size <= MAX_SIZE) { "升级文件大小不正确" }
        val fields = data.take(72).map { it.toInt() and 0xff }
        val magic = data.copyOfRange(0, 8)
        val expectedMagic = "GITAOTA1".toByteArray(Charsets.US_ASCII)
        // Byte 9 becomes requiresIdentity and byte 8 becomes hardware; when byte 9 is 1, byte 8
        // must be 3 or 4, otherwise 1 to 3.
        val compatible = if (fields[9] == 1) fields[8] in 3..4 else fields[8] in 1..3
        require(magic.contentEquals(expectedMagic) && fields[9] in 0..1 && compatible &&
                fields.subList(10, 12) == listOf(1, 0) &&
                uint32(data, 12) == (data.size - HEADER_SIZE).toLong()) { "升级文件格式不正确" }
        // Version string is NUL-terminated and zero-padded inside bytes 48..71
        val end = (48 until 72).firstOrNull { fields[it] == 0 }
            ?: error("升级版本格式不正确")
        // end > 48 rejects an empty version, and every byte after the terminator must also be
        // zero.
        require(end > 48 && (end until 72).all { fields[it] == 0 }) { "升级版本格式不正确" }
        val version = String(data.copyOfRange(48, end), Charsets.US_ASCII)
        require(Regex("[A-Za-z0-9.-]{1,23}").matches(version)) { "升级版本格式不正确" }
        val application = data.copyOfRange(HEADER_SIZE, data.size)
        // Bytes 16..47 hold the SHA-256 of the application; MessageDigest.isEqual compares the two
        // digests.
        require(MessageDigest.isEqual(digest(application), data.copyOfRange(16, 48))) { "升级文件内容校验失败" }

        require(releaseKey is RSAPublicKey && releaseKey.modulus.bitLength() == 3072) { "当前版本尚未配置固件发布验证" }
        // If the provider has no "RSASSA-PSS" algorithm, the older "SHA256withRSA/PSS" name is
        // tried instead.
        val verifier = runCatching {
            Signature.getInstance("RSASSA-PSS")
        }.getOrElse { Signature.getInstance("SHA256withRSA/PSS") }
        verifier.initVerify(releaseKey)
        verifier.setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
        verifier.update(data, 0, 72)
        // The signature covers bytes 0..71 and fills bytes 72..455, which is 384 bytes, the size
        // of a 3072-bit RSA signature.
        require(verifier.verify(data.copyOfRange(72, HEADER_SIZE))) { "升级文件签名无效" }
        // The stored sha256 is the lowercase hex digest of the whole file, header included.
        return Package(fields[8], version, data.copyOfRange(0, HEADER_SIZE), application,
            digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }, fields[9] == 1)
    }

    private fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    /**
     * Reads four bytes little-endian as an unsigned value.
     */
    private fun uint32(data: ByteArray, offset: Int): Long =
        (0 until 4).sumOf { (data[offset + it].toLong() and 0xff) shl (8 * it) }

    fun block(offset: Int, data: ByteArray): ByteArray {
        require(offset >= 0 && data.size in 1..64)
        // The offset is written little-endian, so offset 0x1234 becomes 34 12 00 00.
        return ByteArray(4) { (offset ushr (8 * it)).toByte() } + data
    }

    fun frame(command: Int, session: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        // 68 is a 4-byte offset plus a 64-byte block.
        require(command in 0x60..0x66 && session in 1..0x3FFF && payload.size <= 68)
        // The session goes out as two 7-bit bytes; the length byte counts raw payload bytes, not
        // encoded ones.
        val bytes = mutableListOf(0xF0, 0x7D, 0x15, 0x45, 3, command,
            session and 0x7F, session shr 7, payload.size)
        // Each group of 7 payload bytes is preceded by a byte holding their high bits
        payload.toList().chunked(7).forEach { chunk ->
            var high = 0
            // Bit index of the high-bit byte marks each byte's top bit, so the chunk [0x80, 0x01]
            // is sent as 01 00 01.
            chunk.forEachIndexed { index, byte -> high += ((byte.toInt() and 0xff) shr 7) shl index }
            bytes += high
            bytes += chunk.map { it.toInt() and 0x7F }
        }
        // The checksum sums every byte after 0xF0 and is sent as its low 7 bits, then bits 7..13.
        val checksum = bytes.drop(1).sum()
        bytes += listOf(checksum and 0x7F, checksum and 0x3F80 shr 7, 0xF7)
        return bytes.map { it.toByte() }.toByteArray()
    }

    fun uploadFrames(image: ByteArray, offset: Int, window: Int, session: Int): List<ByteArray> {
        require(window in 1..16 && offset >= 0 && offset < image.size)
        // Gives at most window frames; with offset 0, window 16 and a 100-byte image, the blocks
        // start at 0 and 64, and the second holds 36 bytes.
        return (offset until minOf(offset + window * 64, image.size) step 64).map { start ->
            frame(0x63, session, block(start, image.copyOfRange(start, minOf(start + 64, image.size))))
        }
    }

    fun belongs(data: ByteArray): Boolean {
        if (data.size < 5) return false
        return data.take(5).map { it.toInt() and 0xff } == listOf(0xF0, 0x7D, 0x15, 0x45, 3)
    }

    data class Reply(
        val command: Int, val session: Int, val code: Int, val state: Int,
        val received: Long, val runningSlot: Int, val targetSlot: Int,
        val confirmed: Boolean, val chunk: Int, val manifestReceived: Int, val window: Int
    )

    fun reply(data: ByteArray): Reply? {
        if (!belongs(data) || data.size < 27) return null
        val bytes = data.map { it.toInt() and 0xff }
        val length = bytes[8]
        /**
         * Expected size is 9 prefix bytes, the payload, one high-bit byte per 7 payload bytes, 2
         * checksum bytes and 0xF7, so length 13 gives 27.
         */
        if (bytes.last() != 0xF7 || length !in 13..14 || bytes.size != 9 + length + 3 + (length + 6) / 7) return null
        if (bytes[5] !in 0x68..0x6E || bytes.subList(1, bytes.lastIndex).any { it > 0x7F }) return null
        if (bytes.subList(1, bytes.size - 3).sum() and 0x3FFF != bytes[bytes.size - 3] or (bytes[bytes.size - 2] shl 7)) return null

        val decoded = mutableListOf<Int>()
        var index = 9
        while (decoded.size < length) {
            val count = minOf(7, length - decoded.size)
            val high = bytes[index++]
            // The high-bit byte must not set bits beyond the bytes in its group.
            if (high shr count != 0) return null
            repeat(count) { position -> decoded += bytes[index++] or (((high shr position) and 1) shl 7) }
        }
        /**
         * A 13-byte payload carries no window byte, so window defaults to 1.
         */
        val window = if (length == 14) decoded[13] else 1
        if (decoded[1] > 5 || decoded[8] > 1 || window !in 1..16) return null
        return Reply(
            bytes[5], bytes[6] or (bytes[7] shl 7), decoded[0], decoded[1],
            uint32(decoded.map { it.toByte() }.toByteArray(), 2),
            decoded[6], decoded[7], decoded[8] == 1, decoded[10],
            decoded[11] or (decoded[12] shl 8), window
        )
    }
}
