/*
 * Keeps one downloaded PDF per area key in its own directory, tracked by a pointer file named
 * current that holds the saved PDF's name and source URL. download fetches through hand-checked
 * redirects into a .part file, then checks and verifies it. It renames the file to a random-UUID
 * .pdf, writes and atomically swaps in a new pointer, and only then deletes the previous PDF. read
 * parses the pointer and sweeps away stray .part files and any PDF it does not point to, so
 * download and remove also clean up when they call it first.
 */
package org.garrero.app

import android.os.Build
import android.system.ErrnoException
import android.system.Os
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import okhttp3.Call
import okhttp3.Request

internal class AreaPdfFiles(
    private val root: File,
    private val calls: Call.Factory,
    private val verifyPdf: (File) -> Unit = { file ->
        file.withPdfRenderer { renderer ->
            if (renderer.pageCount < 1) throw IOException("Empty PDF")
            renderer.openPage(0).close()
        }
    },
) {
    fun read(key: AreaPdfKey): SavedAreaPdf? {
        val dir = File(root, key.directoryName())
        // The pointer file holds the saved file name and its source URL, one per line.
        val saved = try {
            File(dir, "current").bufferedReader().use { reader ->
                val name = reader.readLine()?.takeIf { Regex("[0-9a-f-]{36}\\.pdf").matches(it) }
                val source = officialAreaPdfUrl(reader.readLine())
                if (name == null || source == null) return@use null
                val file = File(dir, name)
                // A pointer to a missing file, or to one failing the signature check, counts as
                // nothing saved.
                if (file.isFile && file.hasPdfSignature()) SavedAreaPdf(file, source, file.length())
                else null
            }
        } catch (_: FileNotFoundException) {
            null
        }
        // Drop leftover partial downloads and PDFs other than the current one.
        dir.listFiles()
            ?.filter { it.name.endsWith(".part") || (it.extension == "pdf" && it != saved?.file) }
            ?.forEach { it.delete() }
        return saved
    }

    fun download(key: AreaPdfKey, url: String, onProgress: (Int?) -> Unit): SavedAreaPdf {
        // Reading first captures the PDF to replace and clears leftovers from earlier failed
        // attempts.
        val previous = read(key)
        val dir = File(root, key.directoryName())
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("PDF storage unavailable")
        val id = UUID.randomUUID().toString()
        val part = File(dir, "$id.part")
        val destination = File(dir, "$id.pdf")
        val pointerPart = File(dir, "current.part")
        // Stays false until the new pointer is published, so any earlier failure removes the
        // renamed PDF.
        var committed = false
        try {
            fetch(url, part, onProgress)
            if (!part.hasPdfSignature()) throw IOException("Missing PDF signature")
            verifyPdf(part)
            if (!part.renameTo(destination)) throw IOException("Could not save PDF")
            FileOutputStream(pointerPart).use {
                it.write("${destination.name}\n$url\n".encodeToByteArray())
                // Syncing before the rename keeps a crash from publishing a pointer whose contents
                // never reached disk.
                it.fd.sync()
            }
            // Readers see either the old pointer or the new one, never a half-written file.
            replacePointer(pointerPart, File(dir, "current"))
            committed = true
            // The old PDF goes only after the new pointer is live, so a failure before this point
            // keeps the previous copy readable.
            previous?.file?.delete()
            return SavedAreaPdf(destination, url, destination.length())
        } finally {
            if (!committed) destination.delete()
            // After success, both part files have already been renamed away, so these deletes only
            // matter on failure.
            part.delete()
            pointerPart.delete()
        }
    }

    fun remove(key: AreaPdfKey) {
        val dir = File(root, key.directoryName())
        val current = read(key)
        // If the PDF cannot be deleted, this throws before the pointer is touched, so the saved
        // copy stays readable.
        current?.also { if (!it.file.delete()) throw IOException("Could not remove PDF") }
        File(dir, "current").delete()
        // Directory deletion succeeds only when the directory is empty.
        dir.delete()
    }

    private fun replacePointer(part: File, destination: File) {
        // Files.move is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.move(
                part.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } else {
            try {
                Os.rename(part.path, destination.path)
            } catch (error: ErrnoException) {
                throw IOException("Could not publish saved PDF", error)
            }
        }
    }

    private fun fetch(url: String, destination: File, onProgress: (Int?) -> Unit) {
        var next: String? = url
        // Redirects are followed by hand so every hop is checked against the official sources.
        repeat(5) {
            val source = officialAreaPdfUrl(next) ?: throw IOException("Unofficial PDF source")
            calls.newCall(
                Request.Builder()
                    .url(source)
                    .header("Accept", "application/pdf")
                    .build(),
            ).execute().use { response ->
                if (response.isRedirect) {
                    // A missing or unresolvable Location leaves next null for the next hop's
                    // check.
                    next = response.header("Location")
                        ?.let { response.request.url.resolve(it)?.toString() }
                    return@repeat
                }
                if (response.code != 200) throw IOException("PDF HTTP ${response.code}")
                val body = response.body ?: throw IOException("Missing PDF response")
                // The check fails only when a content type is present with a top-level type other
                // than application.
                if (body.contentType()?.type?.let { it != "application" } == true)
                    throw IOException("Unexpected PDF media type")
                val length = body.contentLength()
                // MAX_PDF_BYTES (50 MiB) is checked against the declared length and again while
                // streaming.
                if (length > MAX_PDF_BYTES) throw IOException("PDF exceeds size limit")
                var written = 0L
                var reported: Int? = null
                FileOutputStream(destination).use { output ->
                    val input = body.byteStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        if (written > MAX_PDF_BYTES) throw IOException("PDF exceeds size limit")
                        output.write(buffer, 0, count)
                        // With length 1000, 500 bytes written gives 50, and the full 1000 gives
                        // 100, capped to 99. An unknown length (-1) reports null.
                        val percent = if (length > 0)
                            ((written * 100) / length).toInt().coerceAtMost(99)
                        else null
                        if (percent != reported) {
                            reported = percent
                            onProgress(percent)
                        }
                    }
                    output.fd.sync()
                }
                // contentLength is -1 when unknown, which skips the completeness check.
                if (length >= 0 && written != length) throw IOException("Incomplete PDF download")
                return
            }
        }
        throw IOException("Too many PDF redirects")
    }

}
