/*
 * A background loop calls round() about once a minute until stop() clears the shared running flag.
 * round() gets the service address and token, GETs the wanted list, and passes each file path to
 * frame(). It POSTs each jpeg back as base64 JSON through call(). frame() is the one decoding
 * path, used both by round() and by frameOf(). The open lambda only chooses the data source: a
 * file path or a content Uri.
 */
package net.velnotor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * A daemon thread: ask the local service which videos want thumbnails, open each video by its file
 * path with MediaMetadataRetriever, grab the frame one second in, shrink it and post the jpeg back.
 *
 * The frame-grab half is also available for a picked video through [frameOf].
 */
class VideoThumbs(private val context: Context) {

  /**
   * Written by start() and stop() on the caller's thread and read by the loop thread, so it is
   * volatile to make stop() visible there.
   */
  @Volatile
  private var running = false

  /** The current loop thread; a loop that start() has replaced ends when it next checks. */
  @Volatile
  private var loop: Thread? = null

  fun start() {
    if (running) return
    running = true
    Thread {
      // stop() only ends the loop once the current round and its sleep of up to 60 seconds have
      // finished.
      while (running && loop === Thread.currentThread()) {
        // Any exception out of round(), such as a bad JSON body or a failed GET, is logged, and
        // the loop tries again next minute.
        try { round() } catch (e: Exception) { AppLog.d("thumbs", "video thumbnail round skipped", e) }
        Thread.sleep(60_000)
      }
    }.apply { isDaemon = true; loop = this }.start()
  }

  fun stop() {
    running = false
  }

  /** One round: fetch the wanted list, grab a frame per video, post each jpeg back. */
  private fun round() {
    val url = VarstoService.serviceUrl(context.filesDir) ?: return // the service is not up
    val target = url.substringBefore("/?")
    val token = url.substringAfter("token=")

    val body = call(target, token, "GET", "/api/thumbnails/wanted", null)
    val videos = JSONObject(body).optJSONArray("videos") ?: return

    for (i in 0 until videos.length()) {
      val item = videos.getJSONObject(i)
      // If "file" is missing, getString throws inside frame's try, so the result is null and the
      // item is skipped.
      val jpeg = frame { it.setDataSource(item.getString("file")) }
      if (jpeg == null) {
        AppLog.w("thumbs", "no frame from ${item.optString("file")}")
        continue
      }
      val payload = JSONObject()
        .put("folder", item.getString("folder"))
        .put("path", item.getString("path"))
        .put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP))
      try {
        call(target, token, "POST", "/api/thumbnail", payload.toString())
        AppLog.d("thumbs", "thumbnail stored for ${item.optString("folder")}/${item.optString("path")}")
      } catch (e: Exception) {
        // One failed POST does not abandon the remaining videos.
        AppLog.w("thumbs", "thumbnail for ${item.optString("path")} not stored", e)
      }
    }
  }

  private fun call(target: String, token: String, method: String, path: String, payload: String?): String {
    val conn = URL("$target$path").openConnection() as HttpURLConnection
    try {
      conn.apply {
        requestMethod = method
        connectTimeout = 2000
        readTimeout = 120_000
        setRequestProperty("X-Varsto-Token", token)
      }
      if (payload != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(payload.toByteArray()) }
      }
      // Any status outside 2xx throws, and round() handles that differently for the GET and the
      // POSTs.
      if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
      return conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
      // Runs on success and on throw, so no connection is left open.
      conn.disconnect()
    }
  }

  companion object {
    /**
     * Grab one representative frame off a video the user picked and return it shrunk to <=256px as
     * a jpeg; null when nothing decodable is there.
     */
    fun frameOf(context: Context, uri: Uri): ByteArray? =
      frame { it.setDataSource(context, uri) }

    /**
     * NO_WRAP gives one line with no newlines, the same encoding round() puts in its payload.
     */
    fun base64(jpeg: ByteArray): String = Base64.encodeToString(jpeg, Base64.NO_WRAP)

    private fun frame(open: (MediaMetadataRetriever) -> Unit): ByteArray? {
      val retriever = MediaMetadataRetriever()
      try {
        open(retriever)
        // One second in first, then frame 0. Any exception while opening or decoding means no frame
        // (null), so the caller skips the video instead of crashing.
        val frame = retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
          ?: retriever.getFrameAtTime(0)
          ?: return null
        // For 1920x1080, scale is 256/1920 ≈ 0.133, giving 256x144. A frame whose longer side is
        // 256 or less is kept as is.
        val scale = 256.0 / maxOf(frame.width, frame.height)
        val shrunk = if (scale < 1) {
          Bitmap.createScaledBitmap(
            frame,
            (frame.width * scale).toInt().coerceAtLeast(1),
            (frame.height * scale).toInt().coerceAtLeast(1),
            true,
          )
        } else {
          frame
        }
        return ByteArrayOutputStream().also { shrunk.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
      } catch (e: Exception) {
        AppLog.d("thumbs", "frame extraction failed", e)
        return null
      } finally {
        try {
          // Release runs whether a frame was returned or not.
          retriever.release()
        } catch (e: Exception) {
          // A failing release is ignored.
        }
      }
    }
  }
}
