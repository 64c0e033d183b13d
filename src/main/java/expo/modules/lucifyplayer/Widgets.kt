/*
 * Draws the app's home screen widgets, a now-playing widget in two provider sizes and a
 * continue-listening shelf, as RemoteViews on one private background looper. refresh only
 * schedules a debounced pass; render then reads player state through PlayerHub and the stored
 * shelf, builds one layout per widget size and pushes them through AppWidgetManager. Artwork not
 * yet cached is collected into a set during that pass and fetched afterwards, then written to a
 * memory LruCache and to PNG files on disk. If any fetch succeeds, the whole pass runs again so
 * the new images come straight from the cache.
 */
package expo.modules.lucifyplayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Home screen widgets (Plus). Everything drawn here is `RemoteViews`. Callers only ask for a
 * redraw; all reads, bitmaps and widget updates happen on one background looper.
 */
object Widgets {
    /**
     * Each broadcast built by action() carries this prefix followed by a command name such as
     * toggle or next.
     */
    const val ACTION_PREFIX = "expo.modules.lucifyplayer.widget."

    /**
     * SharedPreferences file that holds the stored shelf.
     */
    private const val PREFS = "lucify-player"

    /**
     * Key under which the shelf is kept as one JSON array string.
     */
    private const val SHELF = "widgetShelf"

    /** Milliseconds of quiet before a redraw is taken, so a burst of requests draws once. */
    private const val DEBOUNCE = 250L

    /** Letterbox colour behind a logo. */
    private const val TILE = 0xFF181B1E.toInt()

    /**
     * Read by nowPlaying on the widget looper while other threads write it, hence volatile; a
     * widget shows Pause only when this is true and the player service also exists.
     */
    @Volatile
    var playWhenReady = false

    /**
     * True from the moment a pass is posted until that pass starts, so any requests made during
     * the delay fold into it.
     */
    @Volatile
    private var scheduled = false

    /**
     * Started once, when the object is first touched, and never stopped; every render and download
     * runs on this one thread.
     */
    private val thread = HandlerThread("lucify-widgets").apply { start() }

    /**
     * Posting to this single looper keeps passes in order, so two renders never overlap.
     */
    private val handler = Handler(thread.looper)

    /** Artwork decoded once per fetch, not once per redraw. */
    private val memory = LruCache<String, Bitmap>(12)

    /** When each failed URL last failed, so a dead one is not re-fetched forever. */
    private val failed = HashMap<String, Long>()

    /**
     * Ask for a redraw of whatever is pinned. Nothing is read and nothing runs until the looper
     * gets to it.
     */
    fun refresh(context: Context) {
        // The application context is captured because the posted pass may run after a short-lived
        // caller context is gone.
        val appContext = context.applicationContext
        // A request that arrives while a pass is already waiting is dropped, because that pass
        // will read the newest state anyway.
        if (scheduled) return
        scheduled = true
        handler.postDelayed(
            {
                // Cleared before drawing rather than after, so a request made mid-render posts
                // another pass instead of being lost.
                scheduled = false
                // A failed pass is only logged; the looper stays alive for the next request.
                runCatching { render(appContext) }.onFailure { Log.w("LucifyWidgets", "render failed", it) }
            },
            DEBOUNCE
        )
    }

    /** An unchanged list is neither stored again nor redrawn. */
    fun saveShelf(context: Context, items: List<Map<String, Any?>>) {
        // Comparing serialized strings means a list whose content is identical, in the same order,
        // counts as unchanged.
        val json = JSONArray(items.map { PlayerHub.toJson(it) }).toString()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(SHELF, null) == json) return
        prefs.edit().putString(SHELF, json).apply()
        refresh(context)
    }

    /**
     * A missing key parses as an empty array, and any parse or cast failure also yields an empty
     * list, so the shelf then shows its empty state.
     */
    private fun shelf(context: Context): List<Map<String, Any?>> = runCatching {
        @Suppress("UNCHECKED_CAST")
        PlayerHub.fromJson(JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SHELF, "[]"))) as List<Map<String, Any?>>
    }.getOrDefault(emptyList())

    /** Runs on the refresh looper. No pinned widget means no work at all. */
    private fun render(context: Context) {
        // Both now-playing providers share one list of ids, because both draw from the same
        // nowPlaying layouts.
        val manager = AppWidgetManager.getInstance(context)
        val now = manager.getAppWidgetIds(ComponentName(context, NowPlayingWidget::class.java)) +
            manager.getAppWidgetIds(ComponentName(context, NowPlayingLargeWidget::class.java))
        val shelfIds = manager.getAppWidgetIds(ComponentName(context, ContinueListeningWidget::class.java))
        if (now.isEmpty() && shelfIds.isEmpty()) return

        // Read once per pass, not once per responsive layout behind it.
        val entitled = PlayerHub.plusActive(context)
        // Ordered set of artwork still to fetch; duplicate requests for the same URL, size and
        // kind collapse into one entry.
        val art = LinkedHashSet<Art>()

        // Each widget gets either the lock screen or a responsive set, and it is pushed straight
        // away with whatever art the cache holds right now.
        for (id in now) {
            val views = when {
                !entitled -> locked(context, "The Now playing widget")

                else -> {
                    // The options bundle carries the host-reported size that responsive needs
                    // before Android 12.
                    val options = manager.getAppWidgetOptions(id)
                    responsive(
                        options,
                        listOf(
                            SizeF(80f, 80f) to { nowPlaying(context, R.layout.lucify_widget_now_small, ART_SQUARE, art) },
                            SizeF(230f, 40f) to { nowPlaying(context, R.layout.lucify_widget_now_row, ART_SMALL, art) },
                            SizeF(230f, 110f) to { nowPlaying(context, R.layout.lucify_widget_now_tall, ART_LARGE, art) },
                            SizeF(290f, 140f) to { nowPlaying(context, R.layout.lucify_widget_now_large, ART_HUGE, art) },
                            SizeF(290f, 200f) to { nowPlaying(context, R.layout.lucify_widget_now_stacked, ART_LARGE, art) }
                        )
                    )
                }
            }

            // Replaces the widget's whole view tree, so every view shown has to be set during each
            // pass.
            manager.updateAppWidget(id, views)
        }

        if (shelfIds.isNotEmpty()) {
            // The stored shelf is read once and shared by every shelf widget and every row count.
            val items = shelf(context)
            for (id in shelfIds) {
                val views = when {
                    !entitled -> locked(context, "The Continue listening widget")

                    else -> {
                        val options = manager.getAppWidgetOptions(id)
                        responsive(
                            options,
                            listOf(
                                SizeF(160f, 80f) to { continueListening(context, items, 1, art) },
                                SizeF(160f, 140f) to { continueListening(context, items, 2, art) },
                                SizeF(160f, 200f) to { continueListening(context, items, 3, art) },
                                SizeF(160f, 260f) to { continueListening(context, items, 4, art) }
                            )
                        )
                    }
                }

                // The same full replacement as for the now-playing widgets.
                manager.updateAppWidget(id, views)
            }
        }

        // Art missing from the cache is fetched after the first draw, and the widgets are drawn
        // again if any of it arrived.
        if (art.isNotEmpty()) {
            // Downloads run one after another on this looper; each success lands in the memory
            // cache, which is what the second pass reads.
            val arrived = art.count { download(context, it.url, it.size, it.logo) != null }
            // The repeat pass finds the new bitmaps through cached and draws them; art that failed
            // is now inside its ten-minute wait and is not queued again.
            if (arrived > 0) render(context)
        }
    }

    /**
     * Android 12 and later pick the layout themselves; before that, the largest layout that fits
     * the reported size is built, or the first one if none fits.
     */
    private fun responsive(options: Bundle, layouts: List<Pair<SizeF, () -> RemoteViews>>): RemoteViews = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Every lambda runs here, so all sizes are built up front and each one queues its own
        // artwork size for fetching.
        RemoteViews(layouts.associate { it.first to it.second() })
    } else {
        // Minimum width paired with maximum height describes the portrait cell. For example, at
        // 250 by 120 the layouts 80x80, 230x40 and 230x110 all fit, and 230x110 has the largest
        // area, so the tall layout is chosen; at 70 wide nothing fits and the first layout is
        // used.
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toFloat()
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).toFloat()
        (layouts.filter { it.first.width <= width && it.first.height <= height }.maxByOrNull { it.first.width * it.first.height } ?: layouts.first()).second()
    }

    /**
     * Builds one now-playing layout. artSize picks the cached bitmap size, and fetch collects art
     * that still needs downloading.
     */
    private fun nowPlaying(context: Context, layout: Int, artSize: Int, fetch: MutableSet<Art>): RemoteViews {
        val views = RemoteViews(context.packageName, layout)
        // Whether the player is alive and whether it is playing are different facts.
        val running = PlayerHub.service != null
        // With nothing loaded in the player, the item at the saved resume index is shown instead,
        // so the widget can still offer to resume.
        val item = PlayerHub.current() ?: PlayerHub.resumePoint(context)?.let { (items, index) -> items.getOrNull(index) }
        val playing = running && playWhenReady

        // The content kind sits under extras.track.kind; any other shape leaves kind null and
        // falls back to music behaviour.
        val track = ((item?.get("extras") as? Map<*, *>)?.get("track") as? Map<*, *>)
        val kind = track?.get("kind") as? String
        val live = item?.get("isLive") == true

        // Books and podcasts seek instead of skipping; live streams do neither.
        val episodic = !live && (kind == "audiobook" || kind == "podcast")

        // A blank title counts as missing.
        views.setTextViewText(R.id.lucify_widget_title, (item?.get("title") as? String)?.takeIf { it.isNotBlank() } ?: "Nothing playing")

        val artist = (item?.get("artist") as? String)?.takeIf { it.isNotBlank() }
        // An empty subtitle under a real item keeps the line without inventing an artist.
        views.setTextViewText(R.id.lucify_widget_subtitle, artist ?: if (item == null) "Open Lucify to play something" else "")

        val placeholder = when (kind) {
            "audiobook" -> R.drawable.lucify_widget_book
            "podcast" -> R.drawable.lucify_widget_mic
            else -> R.drawable.lucify_widget_note
        }

        val cover = item?.get("artworkUrl") as? String
        // Radio items pass logo=true, so their art is letterboxed whole on dark instead of being
        // cropped.
        setArt(
            context,
            views,
            R.id.lucify_widget_art,
            cover,
            artSize,
            placeholder,
            when (layout) {
                // Placeholder inset in dp per layout; larger layouts pull the placeholder icon
                // further from the edges.
                R.layout.lucify_widget_now_small -> 44
                R.layout.lucify_widget_now_tall -> 28
                R.layout.lucify_widget_now_large -> 36
                R.layout.lucify_widget_now_stacked -> 28
                else -> 12
            },
            fetch,
            kind == "radio"
        )

        // Only these two layouts contain the backdrop, LIVE badge and time views that large fills.
        if (layout == R.layout.lucify_widget_now_large || layout == R.layout.lucify_widget_now_stacked) {
            large(context, views, item, running, live, fetch)
        }

        (if (running && item != null) view(context, 1, "lucify://player") else launch(context)).let {
            views.setOnClickPendingIntent(R.id.lucify_widget_art, it)
            views.setOnClickPendingIntent(R.id.lucify_widget_text, it)
        }

        views.setImageViewResource(R.id.lucify_widget_toggle_icon, if (playing) R.drawable.lucify_widget_pause else R.drawable.lucify_widget_play)
        views.setContentDescription(R.id.lucify_widget_toggle_icon, if (playing) "Pause" else "Play")
        // With nothing to play, the toggle opens the app instead of sending a command that has
        // nothing to act on.
        views.setOnClickPendingIntent(R.id.lucify_widget_toggle, if (item == null) launch(context) else action(context, "toggle"))

        // The small layout has no transport buttons, so everything below would target views that
        // are not in it.
        if (layout == R.layout.lucify_widget_now_small) return views

        fun icon(id: Int, show: Boolean) = views.setViewVisibility(id, if (show) View.VISIBLE else View.GONE)

        // Previous and next show only for music-like items; books and podcasts get seek buttons
        // instead; live items show none of the four.
        icon(R.id.lucify_widget_previous, item != null && !episodic && !live)
        icon(R.id.lucify_widget_next, item != null && !episodic && !live)
        icon(R.id.lucify_widget_back, item != null && episodic)
        icon(R.id.lucify_widget_forward, item != null && episodic)

        // Click intents are set even on hidden buttons; hidden views cannot be tapped.
        views.setOnClickPendingIntent(R.id.lucify_widget_previous, action(context, "previous"))
        views.setOnClickPendingIntent(R.id.lucify_widget_next, action(context, "next"))
        views.setOnClickPendingIntent(R.id.lucify_widget_back, action(context, "back"))
        views.setOnClickPendingIntent(R.id.lucify_widget_forward, action(context, "forward"))
        // Seek amounts come from PlayerHub on each pass, so a changed preference shows up after
        // the next refresh.
        views.setTextViewText(R.id.lucify_widget_back_seconds, PlayerHub.backwardSeconds.toString())
        views.setTextViewText(R.id.lucify_widget_forward_seconds, PlayerHub.forwardSeconds.toString())

        views.setContentDescription(R.id.lucify_widget_back, "Back ${PlayerHub.backwardSeconds} seconds")
        views.setContentDescription(R.id.lucify_widget_forward, "Forward ${PlayerHub.forwardSeconds} seconds")
        return views
    }

    /**
     * Fills the extra views of the large and stacked layouts: blurred backdrop, live badge and the
     * time line.
     */
    private fun large(context: Context, views: RemoteViews, item: Map<String, Any?>?, running: Boolean, live: Boolean, fetch: MutableSet<Art>) {
        val cover = item?.get("artworkUrl") as? String
        // The backdrop uses the BACKDROP size key, so it is cached apart from the cover made from
        // the same URL.
        val backdrop = cover?.let { cached(context, it, BACKDROP) }
        // When the backdrop is not cached, it is queued just as setArt queues covers, subject to
        // the same retry wait.
        if (backdrop != null) views.setImageViewBitmap(R.id.lucify_widget_backdrop, backdrop) else if (cover != null && retryable(cover)) {
            fetch += Art(cover, BACKDROP)
        }
        views.setViewVisibility(R.id.lucify_widget_backdrop, if (backdrop != null) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.lucify_widget_live, if (live) View.VISIBLE else View.GONE)

        // Snapshot read once so duration, speed and playing state come from the same moment.
        val status = PlayerHub.snapshot
        // Prefer what the player reports, then what the item carries.
        val duration = (if (running) status.duration else 0.0).takeIf { it > 0 } ?: (item?.get("duration") as? Number)?.toDouble() ?: 0.0
        // Without a running player, the saved resume position stands in; with no resume point, 0.
        val position = if (running) PlayerHub.position() else PlayerHub.resumePoint(context)?.third ?: 0.0
        // The player's speed while it runs, otherwise the stored preference.
        val speed = if (running) status.speed.toDouble().takeIf { it > 0 } ?: 1.0 else PlayerHub.speed.toDouble()

        // Live items and unknown lengths show no time at all.
        if (item == null || live || duration <= 0) {
            views.setViewVisibility(R.id.lucify_widget_time, View.GONE)
            return
        }

        // The platform chronometer ticks in real time, so at any other speed it counts down the
        // time left at that speed instead of showing the position.
        val base = SystemClock.elapsedRealtime()
        val moving = running && status.playing
        if (speed == 1.0) {
            views.setChronometerCountDown(R.id.lucify_widget_time, false)
            // The base is set back by the position, so the chronometer's elapsed time equals the
            // playback position and keeps counting from there; a position of 65 s with a 03:25
            // duration reads 01:05 / 03:25.
            views.setChronometer(R.id.lucify_widget_time, base - (position * 1000).toLong(), "%s / " + clock(duration), moving)
            // A paused chronometer would show its frozen base value, so static text is written
            // over it.
            if (!moving) views.setTextViewText(R.id.lucify_widget_time, clock(position) + " / " + clock(duration))
        } else {
            // Remaining time scaled by speed: 300 s long at 120 s played and 1.5x gives 180 / 1.5
            // = 120 s, so the countdown ends 120000 ms from now.
            val left = (duration - position).coerceAtLeast(0.0) / speed
            views.setChronometerCountDown(R.id.lucify_widget_time, true)
            views.setChronometer(R.id.lucify_widget_time, base + (left * 1000).toLong(), "%s left", moving)
            if (!moving) views.setTextViewText(R.id.lucify_widget_time, clock(left) + " left")
        }

        // Shown only once it holds a value, since the early return above leaves it hidden.
        views.setViewVisibility(R.id.lucify_widget_time, View.VISIBLE)
    }

    /**
     * Whole seconds only, with fractions dropped: 3725.9 becomes 1:02:05 and 125 becomes 02:05, so
     * hours appear only when there is at least one.
     */
    private fun clock(seconds: Double): String {
        val total = seconds.toLong()
        val hours = total / 3600
        val minutes = total / 60 % 60
        val secs = total % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs) else "%02d:%02d".format(minutes, secs)
    }

    /**
     * All four row slots exist in the one layout; rows caps how many are shown, so a widget
     * showing two rows hides rows three and four even when more items exist.
     */
    private fun continueListening(context: Context, items: List<Map<String, Any?>>, rows: Int, fetch: MutableSet<Art>): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.lucify_widget_continue)
        // The empty message shows only when the shelf itself is empty, not when rows hides items.
        views.setViewVisibility(R.id.lucify_widget_empty, if (items.isEmpty()) View.VISIBLE else View.GONE)
        views.setOnClickPendingIntent(R.id.lucify_widget_root, launch(context))

        for (index in 0 until 4) {
            val row = ROWS[index]
            // Items beyond the visible row count are treated as absent, which hides their row.
            val item = items.getOrNull(index)?.takeIf { index < rows }

            views.setViewVisibility(row[0], if (item != null) View.VISIBLE else View.GONE)
            if (item == null) continue

            val kind = item["kind"] as? String
            views.setTextViewText(row[2], item["title"] as? String ?: "")
            views.setTextViewText(row[3], item["detail"] as? String ?: "")
            views.setTextViewText(row[5], item["left"] as? String ?: "")
            // The fraction maps onto a 0 to 1000 bar: 0.42 gives 420, and values outside 0 to 1
            // are clamped to the ends.
            views.setProgressBar(row[4], 1000, ((item["fraction"] as? Number)?.toDouble() ?: 0.0).times(1000).toInt().coerceIn(0, 1000), false)

            setArt(
                context,
                views,
                row[1],
                item["artwork"] as? String,
                ART_SMALL,
                if (kind == "episode") R.drawable.lucify_widget_mic else R.drawable.lucify_widget_book,
                12,
                fetch,
                logo = false
            )

            // A separate request code per row keeps each row's PendingIntent apart, so one row's
            // link does not overwrite another's.
            views.setOnClickPendingIntent(
                row[0],
                view(context, 100 + index, "lucify://widget?" + (kind ?: "book") + "=" + Uri.encode(item["id"].toString()))
            )
        }

        return views
    }

    /** Shown in place of a widget while Plus is not active; a tap opens the app to unlock it. */
    private fun locked(context: Context, reason: String): RemoteViews {
        // The app's own launcher icon is used as the image on the lock layout.
        val views = RemoteViews(context.packageName, R.layout.lucify_widget_plus)
        views.setImageViewResource(R.id.lucify_widget_icon, context.applicationInfo.icon)
        // Request code 2 keeps this deep link apart from the player link, which uses 1, and from
        // the plain launch, which uses 0.
        views.setOnClickPendingIntent(R.id.lucify_widget_root, view(context, 2, "lucify://plus?reason=" + Uri.encode(reason)))
        return views
    }

    /**
     * The request code comes from the command string's hash, and each command also has its own
     * action string, so the buttons do not share one PendingIntent.
     */
    private fun action(context: Context, command: String): PendingIntent = PendingIntent.getBroadcast(
        context,
        command.hashCode(),
        Intent(context, WidgetActions::class.java).setAction(ACTION_PREFIX + command),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun view(context: Context, code: Int, url: String): PendingIntent = PendingIntent.getActivity(
        context,
        code,
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * When the package has no launch intent, an empty Intent is wrapped instead.
     */
    private fun launch(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Draws cached art edge to edge; otherwise draws the placeholder inset and queues the URL
     * for a fetch unless it failed recently.
     */
    private fun setArt(
        context: Context,
        views: RemoteViews,
        id: Int,
        url: String?,
        size: Int,
        placeholder: Int,
        inset: Int,
        fetch: MutableSet<Art>,
        logo: Boolean
    ) {
        // Only cache lookups happen here; no network access is made while a layout is being built.
        val bitmap = url?.let { cached(context, it, size, logo) }
        if (bitmap != null) {
            views.setImageViewBitmap(id, bitmap)
            // Real art fills the view, so any padding left from a placeholder on the same view is
            // cleared.
            views.setViewPadding(id, 0, 0, 0, 0)
            return
        }

        // The inset is in dp and is converted to pixels, for example 12 dp at density 2.75 gives
        // 33 px.
        val pad = (inset * context.resources.displayMetrics.density).toInt()
        views.setImageViewResource(id, placeholder)
        views.setViewPadding(id, pad, pad, pad, pad)
        // URLs still inside their failure wait keep the placeholder without being queued again.
        if (url != null && retryable(url)) fetch += Art(url, size, logo)
    }

    /** One URL becomes a bitmap per size, and a logo is drawn differently from a cover. */
    private fun key(url: String, size: Int, logo: Boolean) = if (logo) "$size:logo:$url" else "$size:$url"

    /**
     * The file name is the 40-character SHA-1 hex of the cache key, so each URL, size and logo
     * combination maps to its own file.
     */
    private fun cacheFile(context: Context, url: String, size: Int, logo: Boolean): File {
        val name = MessageDigest.getInstance("SHA-1")
            .digest(key(url, size, logo).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "widget-art").apply { mkdirs() }, "$name.png")
    }

    /**
     * Checks memory first, then disk; a hit on disk is copied into memory so later passes skip
     * decoding.
     */
    private fun cached(context: Context, url: String, size: Int, logo: Boolean = false): Bitmap? {
        val key = key(url, size, logo)
        memory[key]?.let { return it }

        val file = cacheFile(context, url, size, logo)
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        if (bitmap != null) memory.put(key, bitmap)
        return bitmap
    }

    /** A URL that failed is not fetched again for ten minutes. */
    private fun retryable(url: String): Boolean = synchronized(failed) {
        (failed[url] ?: 0L) < System.currentTimeMillis() - 10 * 60_000L
    }

    /**
     * Fetches, resizes, shapes and caches one artwork variant, and returns null on any failure,
     * which also starts the ten-minute retry wait.
     */
    private fun download(context: Context, url: String, size: Int, logo: Boolean = false): Bitmap? {
        val bytes = runCatching {
            Uri.parse(url).let { uri ->
                when (uri.scheme) {
                    "file" -> uri.path?.let(::File)?.takeIf { it.isFile && it.length() < 8 * 1024 * 1024 }?.readBytes()

                    "http", "https" -> (URL(url).openConnection() as HttpURLConnection).run {
                        // Eight-second connect and read timeouts bound how long one image can hold
                        // up the looper.
                        connectTimeout = 8_000
                        readTimeout = 8_000
                        instanceFollowRedirects = true
                        try {
                            // Any status outside 2xx yields no bytes, which counts as a failure.
                            if (responseCode in 200..299) inputStream.use { it.readBytes() } else null
                        } finally {
                            disconnect()
                        }
                    }

                    "content" -> context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    else -> null
                }
            }
        }.getOrNull()

        // Decoded at the largest power-of-two sample that still covers the target size.
        val bitmap = bytes?.let {
            // Decoding runs inside its own runCatching, so an undecodable or failed image becomes
            // null rather than stopping the pass.
            runCatching {
                // The first decode reads only the dimensions and allocates no pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(it, 0, it.size, bounds)

                // For example, a 1200x900 image aimed at 144 px: 900/2 = 450 and 900/4 = 225 are
                // both at least 144, but 900/8 = 112 is not, so the sample stays at 4 and decodes
                // about 300x225.
                var sample = 1
                // The backdrop is blurred down from 64 px, so 64 is its floor rather than its
                // final size of 96.
                val floor = if (size == BACKDROP) 64 else size
                while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= floor) sample *= 2

                val decoded = BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: return@runCatching null

                // Backdrops are blurred, logos are fitted and then rounded, and covers are
                // center-cropped and rounded.
                val cover = when {
                    size == BACKDROP -> blurred(decoded)
                    // A logo is letterboxed whole on dark rather than cropped.
                    logo -> rounded(fitted(decoded, size), size)
                    else -> rounded(decoded, size)
                }

                val cache = cacheFile(context, url, size, logo)

                // Written as lossless PNG; the quality value has no effect on PNG output.
                cache.outputStream().use { stream -> cover.compress(Bitmap.CompressFormat.PNG, 100, stream) }

                // Keep only the 200 most recently written files.
                cache.parentFile?.listFiles()?.let { files ->
                    if (files.size > 200) {
                        // Oldest by modification time go first, so the 200 newest files survive.
                        files.sortedBy { it.lastModified() }.dropLast(200).forEach { it.delete() }
                    }
                }

                // Put into memory under the same key that cached uses, which is how the repeat
                // render finds it.
                memory.put(key(url, size, logo), cover)
                cover
            }.getOrNull()
        }

        // Every failure, whether fetching or decoding, records its time so retryable skips the URL
        // for ten minutes.
        if (bitmap == null) synchronized(failed) { failed[url] = System.currentTimeMillis() }
        return bitmap
    }

    /** Blurred by scaling down to a few pixels and back up again. */
    private fun blurred(source: Bitmap): Bitmap {
        // Center-cropped to 64 px with square corners, then shrunk to 24 and 8 px; the loss of
        // detail in those steps is the blur.
        var small = rounded(source, 64, square = true)
        for (scale in intArrayOf(24, 8)) small = Bitmap.createScaledBitmap(small, scale, scale, true)
        // Scaling back up through 24 px before the final 96 px softens the blocks left by the 8 px
        // step.
        return Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(small, 24, 24, true), BACKDROP, BACKDROP, true)
    }

    /**
     * Letterboxes a whole image into a square on the dark TILE colour without cropping it.
     */
    private fun fitted(source: Bitmap, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The longest side sets the scale; the floor of 1 avoids dividing by zero. A 400x200 image
        // fitted to 144 gets scale 0.36, giving 144x72 with 36 px of TILE above and below.
        val scale = size / maxOf(source.width, source.height, 1).toFloat()
        val width = source.width * scale
        val height = source.height * scale

        Canvas(bitmap).run {
            drawColor(TILE)
            drawBitmap(
                source,
                null,
                RectF((size - width) / 2, (size - height) / 2, (size + width) / 2, (size + height) / 2),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
        }
        return bitmap
    }

    /** Center-crops into a square with rounded corners; a square tile keeps sharp ones. */
    private fun rounded(source: Bitmap, size: Int, square: Boolean = size == ART_SQUARE): Bitmap {
        // Square output of the requested size, whatever the source's shape.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Scaling by the shorter side makes the image fill the square, so the longer side
        // overflows and is cropped evenly on both ends.
        val scale = size / minOf(source.width, source.height).toFloat()
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            // The translation centers the overflow; for a 300x200 image at 144, scale is 0.72,
            // width becomes 216, and the shift of -36 crops 36 px from each side.
            postTranslate((size - source.width * scale) / 2, (size - source.height * scale) / 2)
        }
        shader.setLocalMatrix(matrix)

        // The corner radius is 9% of the side, so 320 px art gets about 28.8 px corners.
        val radius = if (square) 0f else size * 0.09f
        Canvas(bitmap).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { setShader(shader) })
        return bitmap
    }

    /** Artwork still to be fetched after a pass. */
    private data class Art(val url: String, val size: Int, val logo: Boolean = false)

    /** View ids of each continue-listening row: root, art, title, detail, progress, time left. */
    private val ROWS = listOf(
        intArrayOf(R.id.lucify_widget_row0, R.id.lucify_widget_row0_art, R.id.lucify_widget_row0_title, R.id.lucify_widget_row0_detail, R.id.lucify_widget_row0_progress, R.id.lucify_widget_row0_left),
        intArrayOf(R.id.lucify_widget_row1, R.id.lucify_widget_row1_art, R.id.lucify_widget_row1_title, R.id.lucify_widget_row1_detail, R.id.lucify_widget_row1_progress, R.id.lucify_widget_row1_left),
        intArrayOf(R.id.lucify_widget_row2, R.id.lucify_widget_row2_art, R.id.lucify_widget_row2_title, R.id.lucify_widget_row2_detail, R.id.lucify_widget_row2_progress, R.id.lucify_widget_row2_left),
        intArrayOf(R.id.lucify_widget_row3, R.id.lucify_widget_row3_art, R.id.lucify_widget_row3_title, R.id.lucify_widget_row3_detail, R.id.lucify_widget_row3_progress, R.id.lucify_widget_row3_left)
    )

    /** Artwork sizes in pixels. */
    private const val ART_SQUARE = 360
    /**
     * Used by the large layout.
     */
    private const val ART_HUGE = 560
    /**
     * Used by the tall and stacked layouts.
     */
    private const val ART_LARGE = 320
    /**
     * Used by the row layout and by each continue-listening row.
     */
    private const val ART_SMALL = 144

    /** Size of the blurred backdrop. */
    private const val BACKDROP = 96
}
