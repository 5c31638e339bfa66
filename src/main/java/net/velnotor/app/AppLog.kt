/*
 * Writes log lines to a size-rotated file under the app's files directory, dropping lines above a
 * level threshold and blanking token values first. init must run once to pick the directory and
 * open the stream; until then, log formats lines but writes nothing. The directory, stream, byte
 * count and line counter are shared state guarded by one lock. When a write pushes the file past
 * its limit, rotate shifts older files up one number and open starts a fresh file.
 */
package net.velnotor.app

import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * App-logging til lokal fil med rotasjon. Tokens (token=...) i meldinger
 * redigeres defensivt før de skrives.
 */
object AppLog {
    /**
     * Higher numbers are more verbose: log drops any level above maxLevel, and labels is indexed
     * by level minus one.
     */
    const val ERROR = 1
    const val WARN = 2
    const val INFO = 3
    const val DEBUG = 4
    const val TRACE = 5

    @Volatile
    var maxLevel: Int = DEBUG

    private val labels = arrayOf("ERROR", "WARN ", "INFO ", "DEBUG", "TRACE")
    /**
     * With KEEP at 4, rotated files run from .1 to .4, so at most five log files exist at once.
     */
    private const val MAX_SIZE = 10L * 1024 * 1024
    private const val KEEP = 4
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val tokenRe = Regex("token=[^&\\s]*")

    private val pid = android.os.Process.myPid()
    private val lock = Any()
    private var dir: File? = null
    private var out: FileOutputStream? = null
    private var size = 0L
    private var lines = 0

    fun init(context: Context) {
        synchronized(lock) {
            // A repeat init returns here, so the first context's directory stays in use.
            if (dir != null) return
            val d = File(File(context.filesDir, "vault"), "logs")
            d.mkdirs()
            try {
                // "700" is parsed as octal, giving owner-only access; a failure is ignored and
                // logging goes on.
                Os.chmod(d.path, "700".toInt(8))
            } catch (_: Exception) {
            }
            dir = d
            open()
        }
    }

    fun e(module: String, msg: String, t: Throwable? = null) = log(ERROR, module, msg, t)
    fun w(module: String, msg: String, t: Throwable? = null) = log(WARN, module, msg, t)
    fun i(module: String, msg: String) = log(INFO, module, msg, null)
    fun d(module: String, msg: String, t: Throwable? = null) = log(DEBUG, module, msg, t)
    fun t(module: String, msg: String) = log(TRACE, module, msg, null)

    fun log(
        level: Int,
        module: String,
        msg: String,
        t: Throwable?,
    ) {
        if (level > maxLevel) return
        // For msg "save", an IOException with message "disk" gives "save: IOException: disk".
        val full = if (t != null) "$msg: ${t.javaClass.simpleName}: ${t.message ?: ""}" else msg
        val clean =
            full.replace('\n', ' ').replace('\r', ' ')
                .replace(tokenRe, "token=<redacted>")
        // Clamping means an out-of-range level such as 9 still gets a label, here TRACE.
        val label = labels[level.coerceIn(ERROR, TRACE) - 1]
        val thread = Thread.currentThread().name
        val line = "${stamp.format(Instant.now())} $label app[$pid/$thread] $module: $clean\n"
        val bytes = line.toByteArray()

        synchronized(lock) {
            // Åpne loggfilen på nytt hvis den er slettet utenfra
            if (++lines % 256 == 0) {
                val d = dir
                if (d != null && !File(d, name(0)).exists()) {
                    try {
                        out?.close()
                    } catch (_: Exception) {
                    }
                    dir?.mkdirs()
                    open()
                }
            }
            // Without an open stream, because init was not called or open failed, the line is
            // dropped.
            val o = out ?: return
            try {
                o.write(bytes)
                size += bytes.size
            } catch (_: Exception) {
                return
            }
            // The check runs after the write, so a file can exceed MAX_SIZE by up to one line.
            if (size > MAX_SIZE) rotate()
        }
    }

    private fun name(n: Int) = if (n == 0) "varsto-app.log" else "varsto-app.$n.log"

    private fun open() {
        val d = dir ?: return
        val f = File(d, name(0))
        try {
            if (!f.exists()) f.createNewFile()
            try {
                Os.chmod(f.path, "600".toInt(8))
            } catch (_: Exception) {
            }
            size = f.length()
            out = FileOutputStream(f, true)
        } catch (_: Exception) {
            out = null
        }
    }

    private fun rotate() {
        try {
            out?.close()
        } catch (_: Exception) {
        }
        out = null
        val d = dir ?: return
        // Deleting the oldest file first and then renaming from the highest number down means no
        // rename lands on an existing file.
        File(d, name(KEEP)).delete()
        for (i in KEEP - 1 downTo 0) {
            val f = File(d, name(i))
            if (f.exists()) f.renameTo(File(d, name(i + 1)))
        }
        open()
    }
}
