/*
 * Checks an update manifest envelope before trusting it. verify limits the size, decodes the
 * Base64 payload and signature, and checks a SHA256withECDSA signature against the configured EC
 * key. Only then does it pass the payload JSON to parsePayload, which checks schema, package name,
 * versions and notes and calls validateArtifact for each download entry. Every failed check throws
 * IllegalArgumentException with a message, so callers get either a fully checked UpdateManifest or
 * an exception.
 */
package de.brasatra.hdsky.update

import java.net.URI
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONObject

/** 验证签名 Manifest 的结构、Android 应用身份和可信下载地址。 */
class UpdateManifestVerifier(
  publicKeyBase64: String = UpdateTrust.MANIFEST_PUBLIC_KEY_BASE64,
  private val allowedHost: String = UpdateTrust.DOWNLOAD_HOST,
  private val allowedPorts: Set<Int> = UpdateTrust.DOWNLOAD_PORTS,
  private val allowedPathPrefix: String = UpdateTrust.DOWNLOAD_PATH_PREFIX,
) {
  companion object {
    /**
     * Counts UTF-8 bytes of the whole envelope, not characters: 128 * 1024 = 131072 bytes.
     */
    private const val MAX_MANIFEST_BYTES = 128 * 1024
    private const val MAX_APK_BYTES = 1024L * 1024L * 1024L
    private val SUPPORTED_ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64")
  }

  /**
   * Built once per instance; a key that is not valid Base64 or not an X.509 EC key makes the
   * constructor throw.
   */
  private val publicKey: PublicKey = KeyFactory.getInstance("EC")
    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)))

  fun verify(envelopeJson: String): UpdateManifest {
    require(envelopeJson.toByteArray(Charsets.UTF_8).size <= MAX_MANIFEST_BYTES) { "更新清单过大" }
    val envelope = JSONObject(envelopeJson)
    val payloadBytes = decode(envelope.getString("payload"), "更新清单内容编码无效")
    val signatureBytes = decode(envelope.getString("signature"), "更新清单签名编码无效")

    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(publicKey)
    // The signature covers the exact decoded payload bytes, so the JSON is parsed only after
    // verify succeeds and never from unsigned data.
    verifier.update(payloadBytes)
    require(verifier.verify(signatureBytes)) { "更新清单签名验证失败" }
    return parsePayload(JSONObject(String(payloadBytes, Charsets.UTF_8)))
  }

  internal fun parsePayload(root: JSONObject): UpdateManifest {
    require(root.getInt("schemaVersion") == 1) { "不支持的更新清单版本" }
    val packageName = root.getString("packageName")
    require(packageName == UpdateTrust.PACKAGE_NAME) { "更新包名不匹配" }
    val versionCode = root.getLong("versionCode")
    val versionName = root.getString("versionName").trim()
    val minSdk = root.getInt("minSdk")
    // A missing value counts as 0, and the check below keeps it within 0..versionCode; for
    // example, 7 with versionCode 5 is rejected.
    val minimumSupportedVersionCode = root.optLong("minimumSupportedVersionCode", 0L)
    require(versionCode > 0L && versionName.isNotBlank()) { "更新版本信息无效" }
    require(minSdk in 21..100) {
      "更新系统要求无效"
    }
    require(minimumSupportedVersionCode in 0L..versionCode) { "最低支持版本无效" }

    val notesArray = root.optJSONArray("releaseNotes")
    val releaseNotes = buildList {
      // Reads at most the first 20 entries and drops those that are blank after trimming, so fewer
      // than 20 notes may be kept.
      val count = notesArray?.length()?.coerceAtMost(20) ?: 0
      for (index in 0 until count) {
        val note = notesArray!!.optString(index).trim()
        if (note.isNotEmpty()) add(note)
      }
    }

    val artifactsArray = root.getJSONArray("artifacts")
    val artifactCount = artifactsArray.length()
    // Fewer than 1 or more than 8 artifacts throws before any entry is read.
    require(artifactCount in 1..8) { "更新文件列表无效" }
    val artifacts = buildList {
      for (index in 0 until artifactsArray.length()) {
        val artifact = artifactsArray.getJSONObject(index)
        val value = UpdateArtifact(
          abi = artifact.getString("abi"),
          url = artifact.getString("url"),
          size = artifact.getLong("size"),
          sha256 = artifact.getString("sha256").uppercase(Locale.ROOT),
        )
        validateArtifact(value)
        add(value)
      }
    }
    // Each ABI may appear only once; two arm64-v8a entries are rejected.
    require(artifacts.map { it.abi }.distinct().size == artifacts.size) { "更新文件架构重复" }

    return UpdateManifest(
      packageName = packageName,
      versionCode = versionCode,
      versionName = versionName,
      minSdk = minSdk,
      minimumSupportedVersionCode = minimumSupportedVersionCode,
      publishedAt = root.optString("publishedAt"),
      releaseNotes = releaseNotes,
      artifacts = artifacts,
    )
  }

  private fun validateArtifact(artifact: UpdateArtifact) {
    require(artifact.abi in SUPPORTED_ABIS) { "更新文件架构无效" }
    require(artifact.size in 1..MAX_APK_BYTES) { "更新文件大小无效" }
    require(artifact.sha256.matches(Regex("[0-9A-F]{64}"))) { "更新文件摘要无效" }
    val uri = URI(artifact.url)
    // An https URL with no explicit port counts as 443, so it passes when 443 is allowed; an
    // explicit port must itself be in allowedPorts.
    val port = if (uri.port == -1 && uri.scheme == "https") 443 else uri.port
    require(uri.scheme == "https" && uri.host == allowedHost) { "更新下载地址不受信任" }
    require(port in allowedPorts && uri.path.startsWith(allowedPathPrefix)) { "更新下载路径不受信任" }
    // Any query or fragment is rejected, even an empty one such as a bare "?", because its raw
    // value is then "" and not null.
    require(uri.rawQuery == null && uri.rawFragment == null) { "更新下载地址格式无效" }
  }

  /**
   * Turns a Base64 decoding failure into the given message, so the caller can tell which field was
   * bad.
   */
  private fun decode(value: String, message: String): ByteArray =
    try {
      Base64.getDecoder().decode(value)
    } catch (e: IllegalArgumentException) {
      throw IllegalArgumentException(message)
    }
}
