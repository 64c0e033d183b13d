package expo.modules.lucifyplayer

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore

/** The device's own audio files, as maps in the form the queue takes. */
internal object LocalLibrary {
  /** Every audio file of the platform media store; throws when the store can't be read. */
  fun scan(context: Context): List<Map<String, Any?>> {
    val columns = arrayOf(
      MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
    )
    val cursor = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Media.TITLE)
      ?: throw IllegalStateException("The media store is not available")
    return cursor.use {
      generateSequence { if (it.moveToNext()) it else null }.map { row ->
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(0))
        item(uri.toString(), row.getString(1), row.getString(2), row.getString(3), row.getLong(4), row.getString(5))
      }.toList()
    }
  }

  /** The same fields, read from one file's tags. */
  fun metadata(context: Context, uri: String): Map<String, Any?> {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(context, Uri.parse(uri))
      fun tag(key: Int) = retriever.extractMetadata(key)
      return item(
        uri, tag(MediaMetadataRetriever.METADATA_KEY_TITLE), tag(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
        tag(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
      )
    } finally {
      retriever.release()
    }
  }

  // Durations come in ms and go out in seconds, as the queue takes them.
  private fun item(url: String, title: String?, artist: String?, album: String?, durationMs: Long, mimeType: String?) = mapOf(
    "mediaId" to url, "url" to url, "title" to title, "artist" to artist, "albumTitle" to album,
    "duration" to durationMs / 1000.0, "mimeType" to mimeType,
  )
}
