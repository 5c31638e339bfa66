/*
 * Runs VarstoService against the stub over a temporary folder, then checks which thumbnails were
 * stored and at what size, the log line for a frameless video, and that no service address exists
 * before the run or after it.
 */
package net.velnotor.app

import android.graphics.Bitmap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class VarstoServiceTest {
  @get:Rule
  val tmp = TemporaryFolder()

  /**
   * Writes a blank JPEG; runOver registers the picture a file holds as its frame at 1 s, whatever
   * the file's extension.
   */
  private fun picture(f: File, width: Int, height: Int) = f.outputStream().use {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
  }

  @Test
  fun serviceStoresThumbnailsOfWantedVideosAndSkipsFramelessOnes() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app.filesDir.path, app.filesDir.path.contains("net.velnotor.app"))
    assertNull(VarstoService.serviceUrl(app.filesDir))
    val dir = tmp.newFolder("videos")
    picture(File(dir, "big.mp4"), 1920, 1080)
    picture(File(dir, "small.mov"), 100, 50)
    // dead.mkv has a video extension but no picture, so it yields no frame; notes.txt lacks a
    // video extension and is never wanted.
    File(dir, "dead.mkv").writeText("no picture")
    File(dir, "notes.txt").writeText("no video")

    val stored = File(RunVarsto.runOver(app, dir).thumbs, "videos")

    assertEquals(listOf("big.mp4.jpg", "small.mov.jpg"), stored.list()!!.sorted())
    // 1920x1080 shrinks to 256 wide and keeps its ratio, 1080 × 256 / 1920 = 144, while 100x50
    // stays as it is.
    assertEquals("image/jpeg 256x144", RunVarsto.jpegSize(File(stored, "big.mp4.jpg").readBytes()))
    assertEquals("image/jpeg 100x50", RunVarsto.jpegSize(File(stored, "small.mov.jpg").readBytes()))
    assertTrue(RunVarsto.logFile(app).readText().contains("no frame from ${File(dir, "dead.mkv").absolutePath}"))
    assertNull(VarstoService.serviceUrl(app.filesDir))
  }
}
