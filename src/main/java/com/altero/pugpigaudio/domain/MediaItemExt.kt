/*
 * Converts between the JSON payload and a Media3 MediaItem, and reads its fields back through
 * extension properties. Title, subtitle, artwork and duration live in MediaMetadata, while the
 * article address and the story travel as strings in its extras bundle. toPayload writes the same
 * keys that initMediaItem reads, so an item can be kept as JSON and rebuilt.
 */
package com.altero.pugpigaudio.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.altero.pugpigbolt.domain.Story
import org.json.JSONObject

/**
 * An audio track is a [MediaItem] built from a page's JSON payload:
 * {"id", "url" (the audio), "title", "subtitle", "duration" (seconds), "image",
 * "userDefinedUrl" (the article it belongs to), "story" (optional)}.
 */
private const val ID = "id"
private const val URL = "url"
private const val TITLE = "title"
private const val SUBTITLE = "subtitle"
private const val DURATION = "duration"
private const val IMAGE = "image"
private const val USER_DEFINED_URL = "userDefinedUrl"
private const val STORY = "story"

val MediaItem.title: String?
    get() = mediaMetadata.title?.toString()

val MediaItem.subtitle: String?
    get() = mediaMetadata.subtitle?.toString()

/**
 * In seconds; null when unknown.
 */
val MediaItem.duration: Long?
    get() = mediaMetadata.durationMs?.let { it / 1000 }

val MediaItem.artworkUri: Uri?
    get() = mediaMetadata.artworkUri

val MediaItem.userDefinedUrl: String?
    get() = mediaMetadata.extras?.getString(USER_DEFINED_URL)

/**
 * A new Story is built from the stored JSON text on every read.
 */
val MediaItem.story: Story?
    get() = mediaMetadata.extras?.getString(STORY)?.let { Story(it) }

/**
 * The audio address; an item handed over by a controller keeps it only in its request metadata.
 */
internal val MediaItem.audioUri: Uri?
    get() = localConfiguration?.uri ?: requestMetadata.mediaUri

/**
 * Gives [MediaItem.EMPTY] when the payload has no audio url. A story in the payload is used when
 * none is given.
 */
fun initMediaItem(json: JSONObject, story: Story? = null): MediaItem {
    // optString gives "" for a missing key, which the check below treats as no audio.
    val url = json.optString(URL)
    if (url.isEmpty()) return MediaItem.EMPTY
    val uri = Uri.parse(url)
    val itemStory = story ?: json.optJSONObject(STORY)?.let { Story(it) }
    // has() keeps a missing duration unknown rather than zero, and 120 seconds is stored as
    // 120,000 ms.
    val metadata = MediaMetadata.Builder()
        .setTitle(json.optString(TITLE).ifEmpty { null })
        .setSubtitle(json.optString(SUBTITLE).ifEmpty { null })
        .setArtworkUri(json.optString(IMAGE).ifEmpty { null }?.let { Uri.parse(it) })
        .setDurationMs(if (json.has(DURATION)) json.optLong(DURATION) * 1000 else null)
        .setExtras(bundleOf(
            USER_DEFINED_URL to json.optString(USER_DEFINED_URL).ifEmpty { null },
            STORY to itemStory?.augmentedStoryJsonObject?.toString()
        ))
        .build()
    // Without an id the url becomes the media id, which AudioDownloadManager also uses as the
    // download id.
    return MediaItem.Builder()
        .setMediaId(json.optString(ID).ifEmpty { url })
        .setUri(uri)
        .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
        .setMediaMetadata(metadata)
        .build()
}

/**
 * The payload [initMediaItem] reads back into the same item.
 */
fun MediaItem.toPayload(): JSONObject = JSONObject().apply {
    put(ID, mediaId)
    // JSONObject.put with a null value removes the key, so fields the item lacks are left out and
    // read back as null.
    put(URL, audioUri?.toString())
    put(TITLE, title)
    put(SUBTITLE, subtitle)
    // The duration is in whole seconds, so 90,500 ms is written as 90 and read back as 90,000 ms.
    duration?.let { put(DURATION, it) }
    put(IMAGE, artworkUri?.toString())
    put(USER_DEFINED_URL, userDefinedUrl)
    put(STORY, story?.augmentedStoryJsonObject)
}

/**
 * Opens the share sheet with the track's title and its article's address.
 */
fun MediaItem.shareMediaItem(context: Context) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, userDefinedUrl)
    // The chooser is titled with the track title as well; both extras are null when the item lacks
    // them.
    context.startActivity(Intent.createChooser(intent, title))
}
