/*
 * Stand-in for the local Varsto service, a separate server program that this repository doesn't
 * hold. It serves the two calls VideoThumbs makes, for real, over one folder of videos on this
 * machine: on 127.0.0.1, a free port and a random token, its address written to
 * filesDir/vault/service.url while it is up. Thumbnails are stored under filesDir/vault/stub-thumbs.
 */
package net.velnotor.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VarstoStub(filesDir: File, private val videos: File) {
  private val vault = File(filesDir, "vault")
  private val urlFile = File(vault, "service.url")
  private val token = UUID.randomUUID().toString()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  /** A video's thumbnail is `stub-thumbs/FOLDER/PATH.jpg`. */
  val thumbs = File(vault, "stub-thumbs")

  fun start(): VarstoStub {
    server.createContext("/api/") { ex -> try { handle(ex) } finally { ex.close() } }
    server.start()
    vault.mkdirs()
    urlFile.writeText("http://127.0.0.1:${server.address.port}/?token=$token")
    return this
  }

  fun stop() {
    urlFile.delete()
    server.stop(0)
  }

  private fun handle(ex: HttpExchange) {
    val route = "${ex.requestMethod} ${ex.requestURI.path}"
    val (status, body) = when {
      ex.requestHeaders.getFirst("X-Varsto-Token") != token -> 401 to "bad token"
      route == "GET /api/thumbnails/wanted" -> 200 to wanted()
      route == "POST /api/thumbnail" -> store(ex.requestBody.readBytes())
      else -> 404 to "not found"
    }
    val bytes = body.toByteArray()
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
  }

  /** Each video in the folder that has no stored thumbnail yet. */
  fun wanted(): String {
    val list = JSONArray()
    for (f in videos.walk().filter { it.isFile && it.extension.lowercase() in VIDEO }) {
      val path = f.relativeTo(videos).path
      if (!File(File(thumbs, videos.name), "$path.jpg").exists()) {
        list.put(JSONObject().put("file", f.absolutePath).put("folder", videos.name).put("path", path))
      }
    }
    return JSONObject().put("videos", list).toString()
  }

  private fun store(body: ByteArray): Pair<Int, String> {
    val thumb: File
    val jpeg: ByteArray
    try {
      val item = JSONObject(String(body))
      thumb = File(File(thumbs, item.getString("folder")), item.getString("path") + ".jpg")
      jpeg = Base64.getDecoder().decode(item.getString("jpeg"))
    } catch (e: Exception) {
      return 400 to "bad body"
    }
    thumb.apply { parentFile.mkdirs() }.writeBytes(jpeg)
    return 200 to "{}"
  }

  private companion object {
    val VIDEO = setOf("mp4", "mov", "mkv", "webm", "3gp")
  }
}
