/*
 * Decides whether connected firmware can take stable-channel updates, then builds its manifest
 * address and an update-session connection from identity session state. supports gates both
 * manifestURL and connection, and testBaselineURL builds on manifestURL. Packages are checked by
 * D15OTAProtocol against the one embedded RSA public key.
 */
package com.dorrafen.guitar.ota

import com.dorrafen.guitar.identity.D15IdentityProtocol
import com.dorrafen.guitar.identity.D15IdentitySession
import java.net.URI
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale

object D15OTARelease {
    const val channel = "stable"
    val key: PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA0xUff4mXEscCTR1oEeX7fqZqOnAOho6hnCm6hNpY8aU9UQkcnvd9K5GEAjjWIIKW4IGjpnRGM6HqLi7deDz1tOxuyxPO9cmt3T27oScHDIDujPtY63vvi8VRVQ8q786SX+oAvXUruRTXz+dbFWpP7KO59bOZdtAZa9W6Jix6+W4Du0UkQrRWqC5duPzYB811vOjAnkjKNFeIuLoZaSX7GeMgA50w0xYXE/pKEYX96Q6a2cxgF7f3vw0yB9Nv1S776BUbhaVcnsIiw8zRpRgC1LeF8wOT8vVXCBJB/jH2JNOpx9YTULsJFOw8BBMxOV5WvRQmTrALs+0Nw7wjTnuY6ZPRjs0U9L+vgtG+/JOY6wGjdPeTs4WYr5hkIS7nnSEVEpof4+b2PUq0tbFjtC07XiOGDilwYPmiAw+AeWtk6MHz/S/gvqGrF2TEBQHBvQBYEVLDqk8/PQck0I4zLiThtEoICxS2JkRpc71ZVwSX5lOwqD2MOOQ462ODX5xWRmBPAgMBAAE=")))
    fun supports(firmware: D15IdentityProtocol.Firmware) = firmware.identitySupported || firmware.legacySupported
    /**
     * Hardware 4 maps to the hw5 path segment, and any other value is used as is, so hardware 3
     * gives hw3.
     */
    fun manifestURL(firmware: D15IdentityProtocol.Firmware): URI? = if (!supports(firmware)) null else URI("https://download.vendor.example/$channel/${if (firmware.hardware == 4) "hw5" else "hw${firmware.hardware}"}/${if (firmware.requiresIdentity) "identity" else "legacy"}/latest.json")
    fun parsePackage(data: ByteArray) = D15OTAProtocol.parsePackage(data, key)
    /**
     * Resolving against the latest.json address replaces only its last segment, so the baseline
     * sits beside it. Unsupported firmware yields null.
     */
    fun testBaselineURL(firmware: D15IdentityProtocol.Firmware) = manifestURL(firmware)?.resolve("test-baseline.json")
    fun connection(state: D15IdentitySession.State, token: String?): D15OTASession.Connection? {
        val firmware = state.firmware
        // The token's prefix before the first colon must equal the lowercased transport, so token
        // "ble:x" matches transport "BLE". A token without a colon is compared whole.
        if (firmware == null || !state.allowed || state.checking || token == null || !supports(firmware) || state.transport?.lowercase(Locale.ROOT) != token.substringBefore(':')) return null
        // Identity firmware needs a verified, non-blank device ID. Legacy firmware falls back to
        // the MAC.
        val deviceID = if (firmware.requiresIdentity) {
            if (!state.verified || state.verifiedDeviceID.isNullOrBlank()) return null
            "identity:${state.verifiedDeviceID}"
        } else {
            val mac = state.mac ?: return null
            // Only uppercase hex in six colon-separated pairs passes, so a lowercase MAC returns
            // null.
            val validMac = mac.takeIf { Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matches(it) } ?: return null
            // Reject all-zero, broadcast and multicast addresses
            validMac.split(':').map { it.toInt(16) }.takeIf { bytes -> bytes.any { it != 0 } && bytes.any { it != 0xff } && bytes[0] and 0x01 == 0 } ?: return null
            "legacy:$mac"
        }
        // The device ID carries an identity: or legacy: prefix, so the two kinds never collide.
        return D15OTASession.Connection(token, deviceID, firmware)
    }
}
