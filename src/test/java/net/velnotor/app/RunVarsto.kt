package net.velnotor.app

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The app's start, run in its host: `mvn -q test -Dtest=RunVarsto -Dvideos=DIR` starts the stub
 * service over DIR, has Robolectric create VarstoService, and prints the stored thumbnails and the
 * app's log. Robolectric decodes no video: the picture a file holds stands as its frame at 1 s.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class RunVarsto {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val stub = runOver(app, File(System.getProperty("videos") ?: error("name the folder: -Dvideos=DIR")))
    for (f in stub.thumbs.walk().filter { it.isFile }) {
      println("${f.relativeTo(stub.thumbs).path.removeSuffix(".jpg")} ${jpegSize(f.readBytes())}")
    }
    println(logFile(app).readText())
  }

  companion object {
    fun jpegSize(jpeg: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      .also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
      .let { "${it.outMimeType} ${it.outWidth}x${it.outHeight}" }

    fun logFile(context: Context) = File(context.filesDir, "vault/logs/varsto-app.log")

    /** Runs the service until its round has gone through each wanted video; gives the stopped stub. */
    fun runOver(context: Context, dir: File): VarstoStub {
      for (f in dir.walk().filter { it.isFile }) {
        BitmapFactory.decodeFile(f.path)?.let { ShadowMediaMetadataRetriever.addFrame(f.absolutePath, 1_000_000, it) }
      }
      val stub = VarstoStub(context.filesDir, dir).start()
      val wanted = JSONObject(stub.wanted()).getJSONArray("videos").length()
      val service = Robolectric.buildService(VarstoService::class.java).create()
      val done = Regex("thumbnail stored for|no frame from|not stored")
      val deadline = System.currentTimeMillis() + 60_000
      while (System.currentTimeMillis() < deadline &&
        (!logFile(context).exists() || done.findAll(logFile(context).readText()).count() < wanted)) {
        Thread.sleep(100)
      }
      service.destroy()
      stub.stop()
      return stub
    }
  }
}
