/*
 * Runs the app under Robolectric for manual use, without starting the local test server. Each
 * non-blank stdin line goes to Host.act; then background work is waited for, and the reply and any
 * new toasts, dialogs and notifications are printed.
 */
package tr.com.selnoro.tabla

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Uygulamayı Robolectric içinde açar. stdin'in her satırı bir eylemdir (bkz. Host.act);
 * uygulamanın arka plan işi beklenir, ardından sayfaya dönen yanıt ve çıkan toast, pencere ve bildirimler yazılır.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Writes to the real stdout in UTF-8 with autoflush, so output appears after each line.
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
        val host = Host(serve = false)
        host.settle()
        out.println("tabla açıldı: ${host.web.lastLoadedUrl}")
        host.news().forEach(out::println)
        System.`in`.bufferedReader(Charsets.UTF_8).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            // A failing action is printed, and the next line is still read.
            val reply = runCatching { host.act(line) }.onFailure { out.println("olmadı: $it") }
            host.settle()
            reply.getOrNull()?.let { out.println("yanıt: $it") }
            host.news().forEach(out::println)
        }
    }
}
