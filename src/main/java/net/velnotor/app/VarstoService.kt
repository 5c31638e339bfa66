package net.velnotor.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.File

/**
 * The app's start: sets the log going and runs the video thumbnail loop while the service lives.
 */
class VarstoService : Service() {
    private var thumbs: VideoThumbs? = null

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        thumbs = VideoThumbs(this).also { it.start() }
    }

    override fun onDestroy() {
        thumbs?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * The local service's address, `http://127.0.0.1:PORT/?token=TOKEN`, from the file that it
         * writes while it is up; null when it is down.
         */
        fun serviceUrl(filesDir: File): String? {
            val f = File(File(filesDir, "vault"), "service.url")
            return if (f.exists()) f.readText().trim().ifBlank { null } else null
        }
    }
}
