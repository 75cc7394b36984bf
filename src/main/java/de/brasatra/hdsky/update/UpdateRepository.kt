/*
 * Downloads the signed manifest on the IO dispatcher and returns it only after
 * UpdateManifestVerifier accepts it. A failed HTTP status, a missing body or a declared size over
 * the limit throws before verification.
 */
package de.brasatra.hdsky.update

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateRepository(
  private val verifier: UpdateManifestVerifier = UpdateManifestVerifier(),
) {
  companion object {
    private const val MAX_BODY_BYTES = 128 * 1024L
  }

  private val client = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .callTimeout(20, TimeUnit.SECONDS)
    .followSslRedirects(false)
    .build()

  suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
    val request = Request.Builder()
      .url(UpdateTrust.MANIFEST_URL)
      .cacheControl(CacheControl.FORCE_NETWORK)
      .header("Accept", "application/json")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      require(response.isSuccessful) { "检查更新失败（HTTP ${response.code}）" }
      val body = response.body ?: error("更新服务器未返回内容")
      // A negative length means none was declared, and that passes here. The verifier then applies
      // its own 128 KiB limit to the text it reads.
      require(body.contentLength() < 0 || body.contentLength() <= MAX_BODY_BYTES) { "更新清单过大" }
      verifier.verify(body.string())
    }
  }
}
