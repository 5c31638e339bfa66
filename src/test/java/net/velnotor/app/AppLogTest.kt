/*
 * Checks what AppLog writes to varsto-app.log under vault/logs: the line layout, masked tokens,
 * flattened newlines, level filtering and rotation by size. AppLog keeps the folder of its first
 * init, so the companion saves that folder once. maxLevel is shared state, so the level test sets
 * it back to DEBUG at its end.
 */
package net.velnotor.app

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
  private val log get() = File(logs, "varsto-app.log")

  @Before
  fun init() {
    val app = RuntimeEnvironment.getApplication()
    AppLog.init(app)
    if (logs == null) logs = File(app.filesDir, "vault/logs")
  }

  @Test
  fun lineStandsInLogFile() {
    AppLog.i("test", "hello")
    val thread = Regex.escape(Thread.currentThread().name)
    // The line starts with a UTC timestamp to the millisecond and the level padded to five
    // characters, then a number and the thread name in brackets.
    val line = Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z INFO  app\[\d+/$thread] test: hello""")
    assertTrue(log.readText(), log.readLines().last().matches(line))
  }

  @Test
  fun tokensMaskedNewlinesFlattenedLevelsKept() {
    AppLog.w("m", "get token=abc&x=1", IOException("bad token=zz"))
    AppLog.i("m", "a\nb\rc")
    AppLog.maxLevel = AppLog.INFO
    AppLog.d("m", "dropped")
    // Levels 0 and 6 lie outside the named ones; the asserts below show them written as ERROR and
    // TRACE.
    AppLog.maxLevel = 6
    AppLog.log(0, "m", "below", null)
    AppLog.log(6, "m", "above", null)
    AppLog.maxLevel = AppLog.DEBUG
    val text = log.readText()
    assertTrue(text, text.contains("WARN  app[") && text.contains("m: get token=<redacted>&x=1: IOException: bad token=<redacted>\n"))
    assertTrue(text.contains("m: a b c\n"))
    assertFalse(text.contains("dropped"))
    assertTrue(text.contains(Regex("ERROR app.*] m: below")) && text.contains(Regex("TRACE app.*] m: above")))
  }

  @Test
  fun rotatesPast10MiBKeepingFourAndReopensDeletedFile() {
    val mib = "x".repeat(1024 * 1024)
    // Sixty lines of 1 MiB each rotate the file several times, yet only four older files remain
    // beside the current one.
    repeat(60) { AppLog.i("m", mib) }
    assertEquals((1..4).map { "varsto-app.$it.log" } + "varsto-app.log", logs!!.list()!!.sorted())
    assertTrue(File(logs, "varsto-app.1.log").length() in 10L * 1024 * 1024..11L * 1024 * 1024)

    log.delete()
    repeat(256) { AppLog.i("m", "line $it") }
    assertTrue(log.readText().contains("line 255"))
  }

  companion object {
    /** AppLog keeps the folder of its first init for the JVM's life. */
    private var logs: File? = null
  }
}
