/*
 * Parses and checks the song service's challenge and authorization replies and the package's
 * advertised size and digest, rejecting any malformed field with an exception. Each JSON reply
 * passes through objectFrom, which limits the body size, and then through string and integer,
 * which demand exact JSON types. checkHTTP checks the URL against one of three known endpoints
 * before it maps the status code to an exception. After download, PackageInfo compares the
 * received length and SHA-256 against the advertised values.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentityProtocol
import java.net.HttpURLConnection
import java.util.Base64
import org.json.JSONObject

object D15OfficialSongContract {
    const val BASE = "https://songs.vendor.example/api/songs"
    const val DOWNLOAD = "https://songs.vendor.example/api/songs/download"
    const val MAX_BYTES = 100 * 1024 * 1024
    private const val INVALID = "歌曲服务返回的信息不正确，已停止下载"

    data class Challenge(val id: String, val payload: ByteArray, val expires: Long)
    class Authorization(val token: String)
    class PackageInfo(val bytes: Int, val sha256: String) {
        fun verifyPackage(received: Long, digest: ByteArray) {
            // Masking with 255 turns each signed byte into two lowercase hex digits, so -1 becomes
            // ff; the result must equal the lowercase digest accepted by packageInfo.
            val actual = digest.joinToString("") { "%02x".format(it.toInt() and 255) }
            if (received != bytes.toLong() || actual != sha256) { throw IllegalArgumentException("歌曲包校验未通过，未导入本机曲库") }
        }
    }

    class AuthorizationRejected : IllegalStateException("下载资格已失效，请连接真吉他重新激活")

    /**
     * Both challenge ids and download tokens must be 16 to 512 characters drawn from letters,
     * digits, underscore and hyphen.
     */
    fun validToken(value: String) = value.matches(Regex("[A-Za-z0-9_-]{16,512}"))
    fun legacyAuthorization(firmware: D15IdentityProtocol.Firmware): JSONObject {
        require(firmware.legacySupported) { "当前固件尚未通过旧款吉他的兼容检查" }
        return JSONObject().put("legacy_firmware", JSONObject()
            .put("hardware", firmware.hardware).put("compatibility", firmware.compatibility)
            .put("requires_identity", false).put("version", firmware.version))
    }
    private fun opaque(value: String) = value.takeIf(::validToken) ?: throw IllegalArgumentException(INVALID)
    /**
     * Rejects empty bodies and bodies over 16384 bytes before parsing, so a 0-byte and a
     * 20000-byte reply fail alike.
     */
    private fun objectFrom(bytes: ByteArray) = (if (bytes.size !in 1..16384) throw IllegalArgumentException(INVALID)
    else JSONObject(bytes.toString(Charsets.UTF_8)))
    private fun string(value: JSONObject, name: String) = value.get(name) as? String ?: throw IllegalArgumentException(INVALID)
    /**
     * Both Int and Long values are widened to Long; a Double such as 1.5 or a numeric string is
     * refused.
     */
    private fun integer(value: JSONObject, name: String) = when (val item = value.get(name)) {
        is Int -> item.toLong()
        is Long -> item
        else -> throw IllegalArgumentException(INVALID)
    }

    fun challenge(bytes: ByteArray): Challenge {
        val object0 = objectFrom(bytes)
        val encoded = string(object0, "challenge_base64")
        if (encoded.length !in 1..256) throw IllegalArgumentException(INVALID)
        val payload = Base64.getDecoder().decode(encoded)
        // Only canonical Base64 is accepted: re-encoding must reproduce the input exactly
        if (Base64.getEncoder().encodeToString(payload) != encoded || payload.size > 192) throw IllegalArgumentException(INVALID)
        return Challenge(opaque(string(object0, "challenge_id")), payload, integer(object0, "expires_at"))
    }

    fun authorization(bytes: ByteArray): Authorization {
        val object0 = objectFrom(bytes)
        if (string(object0, "authorization_type") != "persistent" || integer(object0, "expires_at") != 0L)
            throw IllegalArgumentException("服务尚未返回长期下载资格，请稍后重试")
        if (string(object0, "download_url") != DOWNLOAD || string(object0, "filename") != "s1000.zip")
            throw IllegalArgumentException(INVALID)
        return Authorization(opaque(string(object0, "download_token")))
    }

    fun packageInfo(size: String?, sha256: String?): PackageInfo {
        val bytes = size?.toLongOrNull()
        // A missing or non-numeric size throws IllegalStateException, but an out-of-range size or
        // bad digest throws IllegalArgumentException; "0" and 104857601 both fail because
        // MAX_BYTES is 104857600.
        return if (bytes == null) throw IllegalStateException(INVALID)
        else if (bytes !in 1..MAX_BYTES.toLong() || sha256 == null || !sha256.matches(Regex("[0-9a-f]{64}"))) throw IllegalArgumentException(INVALID)
        else PackageInfo(bytes.toInt(), sha256)
    }

    fun checkHTTP(status: Int, actualURL: String, expectedURL: String) {
        // The reported URL must equal the expected one, and the expected one must be a known
        // endpoint, before the status is looked at.
        if (actualURL != expectedURL || expectedURL !in listOf("$BASE/challenge", "$BASE/authorize", DOWNLOAD)) throw IllegalArgumentException(INVALID)
        if (status == HttpURLConnection.HTTP_OK) return
        throw when (status) {
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> AuthorizationRejected()
            HttpURLConnection.HTTP_GONE -> IllegalStateException("本次请求已过期，请重试")
            429 -> IllegalStateException("请求过于频繁，请稍后重试")
            in 300..399 -> IllegalStateException(INVALID)
            else -> IllegalStateException("官方歌曲服务暂不可用，请稍后重试")
        }
    }
}
