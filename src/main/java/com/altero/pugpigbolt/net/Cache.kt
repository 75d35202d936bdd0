/*
 * Stores HTTP 200 responses on disk and serves them back as OkHttp Responses whose bodies read
 * from the stored files. keyFor hashes each URL into a file-name key. write() puts the body
 * through a temp file and a rename, then writes the head atomically. fetch() parses a head back
 * into a status line and headers, store() saves a fresh network answer, and update() rewrites an
 * entry after a 304 with merged headers. All three build their result through buildResponse(), and
 * reduceCacheSizeByRemovingOldestItems() trims bodies oldest first.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.lastAccessed
import com.altero.pugpigbolt.util.writeAtomically
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Date
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.closeQuietly
import okhttp3.internal.http.StatusLine
import okio.buffer
import okio.source

/**
 * The app's own disk cache of HTTP responses, one entry per URL: a ".head" file (URL, status line
 * and headers) beside a ".body" file. A null directory gives a cache that stores nothing.
 */
class Cache(private val directory: File?) {

    /** The cached response for the request's URL, with the open channel its body reads from. */
    fun fetch(request: Request): Pair<Response, FileChannel>? {
        // A null directory returns null here, so a disabled cache never hits.
        val head = headFileFor(request.url) ?: return null
        val body = cacheFileFor(request.url)
        if (!head.exists() || !body.exists()) return null
        return try {
            val lines = head.readLines()
            val statusLine = StatusLine.parse(lines[1])
            val headers = Headers.Builder().apply { lines.drop(2).filter { it.isNotEmpty() }.forEach { add(it) } }.build()
            val channel = FileInputStream(body).channel
            body.setLastModified(System.currentTimeMillis())
            Pair(buildResponse(statusLine, headers, request, channel), channel)
        } catch (e: Exception) {
            // Any unreadable or malformed entry is treated as absent instead of failing the
            // request.
            null
        }
    }

    /** Stores a network response and returns one that reads the stored body. */
    fun store(response: Response, request: Request): Result<Response> {
        // Non-200 answers and a disabled cache pass through untouched and still open.
        if (directory == null || response.code != 200) return Result.success(response)
        return try {
            val stored = response.newBuilder().setLastModified(Date()).setIs304(false).build()
            // The network body is copied to disk before the response is closed, and the returned
            // response then reads the stored copy, not the network stream.
            response.body?.byteStream()?.use { write(request.url, StatusLine.get(stored), stored.headers, it) }
            response.closeQuietly()
            val channel = FileInputStream(cacheFileFor(request.url)).channel
            Result.success(buildResponse(StatusLine.get(stored), stored.headers, request, channel, response))
        } catch (e: Exception) {
            // The network response is closed on failure too, so its connection is released.
            response.closeQuietly()
            Result.failure(e)
        }
    }

    /**
     * Only called for a URL that is in the cache. Rebuilds its entry after a 304: the cached status line and body with the cached headers
     * refreshed by the network's, marked as a 304.
     */
    fun update(statusLine: StatusLine, headers: Headers, body: InputStream, networkResponse: Response, request: Request): Result<Response> {
        // Closed first, because only its headers and timing are used below, and those stay
        // readable after the close.
        networkResponse.closeQuietly()
        return try {
            val merged = headers.newBuilder()
            // Each network header replaces every cached value of that name, e.g. a cached
            // max-age=60 and a network max-age=300 leave max-age=300. Length and encoding headers
            // stay as cached, because they describe the cached body.
            networkResponse.headers.names()
                .filter { !it.equals("Content-Length", true) && !it.equals("Content-Encoding", true) && !it.equals("Transfer-Encoding", true) }
                .forEach { name -> merged.removeAll(name); networkResponse.headers.values(name).forEach { merged.add(name, it) } }
            val updated = Response.Builder().request(request).protocol(statusLine.protocol).code(statusLine.code)
                .message(statusLine.message).headers(merged.build()).setLastModified(Date()).setIs304(true).build()
            // The cached body stream is copied into a new body file beside the refreshed head.
            write(request.url, statusLine, updated.headers, body)
            val channel = FileInputStream(cacheFileFor(request.url)).channel
            Result.success(buildResponse(statusLine, updated.headers, request, channel, networkResponse))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** The file holding the cached body of a URL. */
    fun cacheFileFor(url: HttpUrl?): File = File(directory ?: File(""), keyFor(url) + ".body")

    /**
     * False for a disabled cache, because headFileFor returns null; both files must exist.
     */
    fun isInCache(url: HttpUrl): Boolean = headFileFor(url)?.exists() == true && cacheFileFor(url).exists()

    /** Removes a URL's entry. */
    fun remove(url: HttpUrl) {
        headFileFor(url)?.delete()
        cacheFileFor(url).delete()
    }

    /**
     * Deletes the least recently used entries until those outside [keep] hold at most
     * [targetBytes]; the entries of [keep] are never deleted.
     */
    fun reduceCacheSizeByRemovingOldestItems(targetBytes: Long, keep: Set<HttpUrl>) {
        val keptNames = keep.map { keyFor(it) + ".body" }.toSet()
        // Returns without deleting anything when there is no directory or it cannot be listed.
        val files = directory?.listFiles { file -> file.name.endsWith(".body") && file.name !in keptNames } ?: return
        // Only body sizes count; heads are deleted with their bodies but not measured. Example:
        // bodies of 40, 30 and 50 bytes, oldest first, with a target of 60: 120 → delete 40 → 80 →
        // delete 30 → 50, then stop.
        var total = files.sumOf { it.length() }
        for (file in files.sortedBy { it.lastAccessed }) {
            if (total <= targetBytes) break
            total -= file.length()
            file.delete()
            File(directory, file.name.removeSuffix(".body") + ".head").delete()
        }
    }

    private fun write(url: HttpUrl, statusLine: StatusLine, headers: Headers, body: InputStream) {
        // Callers reach this only with a non-null directory: store checks it, and update needs an
        // existing entry.
        directory!!.mkdirs()
        // The body is written to a temp file and renamed onto the entry, instead of being written
        // in place.
        val temp = File.createTempFile("body", null, directory)
        temp.outputStream().use { body.copyTo(it) }
        temp.renameTo(cacheFileFor(url))
        // The head is written second; fetch needs both files before it reads either.
        val head = StringBuilder().append(url).append('\n').append(statusLine).append('\n')
        for ((name, value) in headers) head.append(name).append(": ").append(value).append('\n')
        headFileFor(url)!!.writeAtomically(head.toString().toByteArray())
    }

    private fun buildResponse(statusLine: StatusLine, headers: Headers, request: Request, channel: FileChannel, networkResponse: Response? = null): Response {
        // The stored time comes from the X-Pugpig-Cache-LastModified header, or 0 if that is
        // absent or unparsable; it is used only when there is no network response.
        val stored = headers.getDate("X-Pugpig-Cache-LastModified")?.time ?: 0
        // The body length is the file's size, and the content type comes from the stored
        // Content-Type header.
        return Response.Builder()
            .request(request)
            .protocol(statusLine.protocol)
            .code(statusLine.code)
            .message(statusLine.message)
            .headers(headers)
            .sentRequestAtMillis(networkResponse?.sentRequestAtMillis ?: stored)
            .receivedResponseAtMillis(networkResponse?.receivedResponseAtMillis ?: stored)
            .body(Channels.newInputStream(channel).source().buffer()
                .asResponseBody(headers["Content-Type"]?.toMediaTypeOrNull(), channel.size()))
            .build()
    }

    private fun headFileFor(url: HttpUrl?): File? = directory?.let { File(it, keyFor(url) + ".head") }

    /**
     * Lowercase hex SHA-256 of the URL text, always 64 characters, so any URL gives a fixed-length
     * file name; a null URL hashes the text "null".
     */
    private fun keyFor(url: HttpUrl?): String =
        MessageDigest.getInstance("SHA-256").digest(url.toString().toByteArray()).joinToString("") { "%02x".format(it) }
}
