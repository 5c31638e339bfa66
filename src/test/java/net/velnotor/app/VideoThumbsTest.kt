/*
 * Checks VideoThumbs.frameOf on content URIs whose frames are registered with Robolectric's
 * retriever shadow, and that base64 gives a single line that decodes back to the same bytes.
 */
package net.velnotor.app

import android.graphics.Bitmap
import android.net.Uri
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class VideoThumbsTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun frame(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

  @Test
  fun frameOfPickedVideoIsShrunkJpeg() {
    val uri = Uri.parse("content://media/video/1")
    // The frame is registered at 1 s (1_000_000 µs), and the 1920x1080 picture comes back as a
    // 256x144 JPEG.
    ShadowMediaMetadataRetriever.addFrame(app, uri, 1_000_000, frame(1920, 1080))
    assertEquals("image/jpeg 256x144", RunVarsto.jpegSize(VideoThumbs.frameOf(app, uri)!!))
  }

  @Test
  fun frameOfFallsBackToFrameZeroGivesNullForNothingAndBase64IsOneLine() {
    val early = Uri.parse("content://media/video/2")
    // Only a frame at time 0 exists, so frameOf falls back to it, and at 200x100 it comes back
    // unshrunk.
    ShadowMediaMetadataRetriever.addFrame(app, early, 0, frame(200, 100))
    val jpeg = VideoThumbs.frameOf(app, early)!!
    assertEquals("image/jpeg 200x100", RunVarsto.jpegSize(jpeg))

    // No frame is registered for this URI, so frameOf gives null.
    assertNull(VideoThumbs.frameOf(app, Uri.parse("content://media/video/3")))

    val text = VideoThumbs.base64(jpeg)
    assertFalse(text.contains('\n'))
    assertArrayEquals(jpeg, Base64.getDecoder().decode(text))
  }
}
