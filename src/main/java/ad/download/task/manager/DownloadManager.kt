/*
 * Fetches a URL into files/downloads under the held context on a new thread and reports progress,
 * completion or failure through a DownloadListener. The file is named after the package and the
 * URL's hash. Every callback runs on that worker thread, so a listener that touches views must
 * post to the main thread itself.
 */
package ad.download.task.manager

import ad.download.task.AdConfigHolder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an app's file into this app's own files (files/downloads), off the main thread.
 */
object DownloadManager {

    interface DownloadListener {
        fun onError()

        fun onProgress(progress: Int)

        fun onComplete(file: File)

        fun onManualComplete(file: File)
    }

    /**
     * Reports each new whole percent of progress, then the saved file through onManualComplete and onComplete;
     * onError on any failure, with no file left behind.
     */
    fun download(appPackage: String, url: String?, listener: DownloadListener) {
        Thread {
            val dir = File(AdConfigHolder.context.filesDir, "downloads")
            // The same package and URL always give the same file name, and toUInt keeps the hash
            // free of a minus sign.
            val file = File(dir, "${appPackage}_${url.hashCode().toUInt()}.apk")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("HTTP ${connection.responseCode}")
                    }
                    val total = connection.contentLengthLong
                    dir.mkdirs()
                    connection.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            var percent = -1
                            var read = input.read(buffer)
                            while (read >= 0) {
                                output.write(buffer, 0, read)
                                done += read
                                // Example: total 200 and done 3 give 1. With no length (total -1),
                                // now stays -1 and onProgress never fires. One large read can jump
                                // several percent at once.
                                val now = if (total > 0) (done * 100 / total).toInt() else percent
                                if (now != percent) {
                                    percent = now
                                    listener.onProgress(percent)
                                }
                                read = input.read(buffer)
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any exception lands here and skips both completion callbacks, including a
                // non-200 reply, a null url or one thrown by the listener's onProgress.
                file.delete()
                listener.onError()
                return@Thread
            }
            listener.onManualComplete(file)
            listener.onComplete(file)
        }.start()
    }
}
