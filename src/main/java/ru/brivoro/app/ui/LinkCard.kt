/*
 * Turns message words into video link descriptions and draws a card for each link. detectVideo
 * matches the service by substring and builds a VideoLink holding the source URL, the thumbnail
 * source and the player address. VideoLinkCard shows the cached thumbnail or the service poster. A
 * tap opens the inline player or hands the URL to an outside app. LinkThumbs downloads each
 * thumbnail on the IO dispatcher, then runs a callback that bumps a counter so the card reads the
 * cache again. EmbeddedVideoPlayer keeps one WebView per player address, moves it between a dialog
 * and an inline 16:9 box as orientation changes, and destroys it when it leaves composition.
 */
package ru.brivoro.app.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

val WHITESPACE = Regex("")

private fun afterMarker(w: String, lower: String, marker: String): String? {
    val i = lower.indexOf(marker)
    return if (i < 0) null else w.substring(i + marker.length)
}

/** Находит YouTube/RuTube/TikTok/VK ссылку в слове сообщения. */
fun detectVideo(word: String): VideoLink? {
    val w = word.trimEnd(*charArrayOf())
    // Only words that begin with an http or https scheme are considered; any other word returns
    // null at once.
    if (!w.startsWith("http://") && !w.startsWith("https://")) return null
    val l = w.lowercase()
    // Branches are tested in order, so the first matching service wins. The TikTok and VK branches
    // pass no embed argument and no thumbDirect. VK also passes no thumbJson, so its card can only
    // show the poster.
    return when {
        // ── YouTube ──
        "youtube.com" in l || "" in l -> {
            // The offset 8 is the length of "watch?v=". The elvis chain tries the markers in order
            // and takes the first one found. If none is found, the whole function returns null
            // rather than falling through to other services.
            val id = (l.indexOf("watch?v=").takeIf { it >= 0 }?.let { w.substring(it + 8) })
                ?: afterMarker(w, l, "")
                ?: afterMarker(w, l, "/shorts/")
                ?: return null
            val vid = id.split(*charArrayOf()).first()
            // An id that comes out empty produces no card. The embed address asks for autoplay and
            // inline playback.
            if (vid.isEmpty()) null else VideoLink(
                "YouTube", w,
                thumbDirect = ""+vid+"",
                thumbJson = null,
                embed = "https://www.youtube.com/embed/$vid?autoplay=1&playsinline=1",
            )
        }
        // ── RuTube: rutube.ru/video/<id> ──
        "rutube.ru/video/" in l -> {
            // RuTube gives no direct thumbnail, so LinkThumbs must fetch the JSON API and read its
            // thumbnail_url field.
            val id = afterMarker(w, l, "rutube.ru/video/")?.split(*charArrayOf())?.first().orEmpty()
            if (id.isEmpty()) null else VideoLink(
                "RuTube", w, thumbDirect = null,
                thumbJson = "https://rutube.ru/api/video/$id/?format=json" to "thumbnail_url",
                embed = "https://rutube.ru/play/embed/$id/",
            )
        }
        // ── TikTok: превью через oEmbed ──
        "tiktok.com/" in l -> VideoLink(
            "", w, thumbDirect = null,
            thumbJson = "https://www.tiktok.com/oembed?url=" + w to "thumbnail_url",
        )
        // ── VK Видео: постер без inline. ──
        "" in l || "" in l -> VideoLink(
            "ВК Видео", w, thumbDirect = null, thumbJson = null,
        )
        else -> null
    }
}

/** Карточка ссылки на видео: превью с бейджем, встроенный плеер или переход на сайт сервиса. */
@Composable
fun VideoLinkCard(link: VideoLink) {
    val context = LocalContext.current
    val url = link.url

    // Changing tick is the only signal that a thumbnail arrived. Because tick is a key of the
    // remember below, incrementing it re-runs LinkThumbs.get.
    val tick = remember(url) { mutableStateOf(0) }
    val bitmap = remember(url, tick.value) { LinkThumbs.get(link) }
    // Starts once per URL and restarts only if the URL changes. fetch itself skips URLs already
    // tried, so recompositions and repeated cards cause no extra downloads.
    LaunchedEffect(url) { LinkThumbs.fetch(link) { tick.value++ } }

    // Идёт ли встроенный просмотр.
    var watching by remember(url) { mutableStateOf(false) }

    // runCatching swallows any exception from startActivity, so a URL no app can handle leaves the
    // tap with no effect.
    val openExternal: () -> Unit = {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
    }
    // Links without a player address always go to the outside app instead of setting watching.
    val startWatching: () -> Unit = {
        if (link.embed != null) watching = true else openExternal()
    }

    // Both conditions are required: watching alone never shows a player for a link without embed.
    if (watching && link.embed != null) {
        EmbeddedVideoPlayer(link = link, onClose = { watching = false })
    } else if (bitmap != null) {
        // ── готовое превью + бейдж воспроизведения ──
        Box(
            Modifier.padding(top = Gs.sTight)
                .clip(Gs.shapeCard)
                .combinedClickable(onClick = startWatching, onLongClick = openExternal),
            contentAlignment = Alignment.Center,
        ) {
            // Fit scaling keeps the thumbnail's proportions while the height is capped at 180dp.
            Image(
                bitmap = bitmap.asImageBitmap(), contentDescription = ""+link.service,
                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                modifier = Modifier.heightIn(max = 180.dp),
            )
            PlayBadge()
        }
    } else {
        // Превью ещё нет: постер сервиса, кнопка просмотра и адрес ссылки.
        Box(
            Modifier.padding(top = Gs.sTight)
                .clip(Gs.shapeCard)
                .combinedClickable(onClick = startWatching, onLongClick = openExternal),
            contentAlignment = Alignment.Center,
        ) {
            // The poster stays until the thumbnail lands in the cache. Then tick recomposes the
            // card into the thumbnail branch above.
            Image(
                painter = painterResource(Art.linkPoster(link.service)),
                contentDescription = ""+link.service,
                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                modifier = Modifier.heightIn(max = 180.dp),
            )
            PlayBadge()
        }
        // Carries the same tap and long-press actions as the poster, so either target starts
        // watching or opens externally.
        Row(
            Modifier.padding(top = Gs.sTight)
                .background(Gs.panelLight, Gs.shapeCard)
                .combinedClickable(onClick = startWatching, onLongClick = openExternal)
                .padding(horizontal = Gs.sStep, vertical = Gs.sHalf),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(Icons.Outlined.PlayArrow, null, modifier = Modifier.size(16.dp), tint = Gs.text)
            Spacer(Modifier.width(Gs.sHalf))
            Text(
                text = "Смотреть в " + link.service,
                color = Gs.text, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold,
            )
        }
        // The raw URL is kept to one line and cut with an ellipsis.
        Text(
            text = url,
            color = Gs.textDim, fontSize = Gs.textMicro,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = Gs.sHair),
        )
    }
}

/**
 * Встроенный плеер в WebView. В ландшафте — на весь экран в диалоге,
 * в портрете — 16:9 с кнопкой закрытия под ним.
 */
@Composable
private fun EmbeddedVideoPlayer(link: VideoLink, onClose: () -> Unit) {
    // With no player address nothing is drawn; VideoLinkCard already checks this before calling.
    val embed = link.embed ?: return
    val context = LocalContext.current

    // WebView создаётся один раз на адрес плеера и переживает recomposition.
    val webView = remember(embed) {
        // The view fills its parent and loads the player immediately on creation. Turning off the
        // user-gesture requirement lets the autoplay parameter start playback without a second tap
        // inside the page.
        WebView(context).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(android.graphics.Color.BLACK)
            webChromeClient = WebChromeClient()
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            loadUrl(embed)
        }
    }
    // Runs when the player leaves composition, for example after onClose. Loading stops, the page
    // is blanked, the view is detached from any parent and then destroyed. runCatching keeps an
    // error during teardown from escaping.
    DisposableEffect(webView) {
        onDispose {
            runCatching {
                webView.stopLoading()
                webView.loadUrl("about:blank")
                (webView.parent as? android.view.ViewGroup)?.removeView(webView)
                webView.destroy()
            }
        }
    }

    // Reading the configuration makes rotation recompose this function. The same remembered
    // WebView then moves between the dialog and the portrait column.
    val orientation = androidx.compose.ui.platform.LocalConfiguration.current.orientation
    val landscape = orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    if (landscape) {
        // Ландшафт = полный экран: плеер на весь дисплей, без своих кнопок поверх.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = onClose,
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                androidx.compose.ui.viewinterop.AndroidView(
                    factory = { webView }, modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Stays in the message list under the full-screen dialog.
        Text(
            "Играет на весь экран — поверни телефон обратно",
            color = Gs.textDim,
            fontSize = Gs.textMicro,
            modifier = Modifier.padding(top = Gs.sTight),
        )
    } else {
        // Портрет: плеер 16:9 и кнопка закрытия под ним.
        Column(Modifier.padding(top = Gs.sTight)) {
            androidx.compose.ui.viewinterop.AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(Gs.shapeCard),
            )
            // Tapping clears watching in the card, which removes this composable and triggers the
            // WebView teardown.
            Row(
                Modifier.padding(top = Gs.sHair)
                    .clickable(onClick = onClose),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(Icons.Outlined.Close, null, modifier = Modifier.size(12.dp), tint = Gs.textDim)
                Spacer(Modifier.width(Gs.sTight))
                Text("", color = Gs.textDim, fontSize = Gs.textMicro)
            }
        }
    }
}

/** Превью видеоссылок: скачиваются один раз за процесс, по адресу ссылки. */
object LinkThumbs {
    /**
     * Both maps are keyed by link URL and live for the whole process. Entries are never removed.
     */
    private val cache = java.util.concurrent.ConcurrentHashMap<String, android.graphics.Bitmap>()
    /**
     * Holds every URL ever attempted, including failed ones, so a failed thumbnail is not retried
     * until the process restarts.
     */
    private val tried = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun get(link: VideoLink): android.graphics.Bitmap? = cache[link.url]

    /** Скачивает превью (прямой адрес или поле ответа oEmbed), если его ещё не пробовали. */
    suspend fun fetch(link: VideoLink, onReady: () -> Unit) {
        // add is atomic and returns false for a URL already present, so concurrent cards with the
        // same link start only one download.
        if (!tried.add(link.url)) return
        // Any exception, a blank field or a missing source yields null. In that case onReady is
        // never called and the URL stays marked as tried.
        val bmp = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                // A direct thumbnail URL is preferred. Otherwise the JSON response is parsed, and
                // optString returns an empty value for a missing field, which takeIf turns into
                // null.
                val src = link.thumbDirect ?: link.thumbJson?.let { (api, field) ->
                    org.json.JSONObject(String(read(api), Charsets.UTF_8)).optString(field).takeIf { it.isNotBlank() }
                }
                src?.let { ru.brivoro.app.core.Images.decodeLimitedBitmap(read(it), 640) }
            }.getOrNull()
        } ?: return
        // The bitmap is stored before the callback runs, so the recomposition triggered by onReady
        // finds it through get.
        cache[link.url] = bmp
        onReady()
    }

    /**
     * Every request uses a 5 s connect timeout and an 8 s read timeout and reads the whole body
     * into memory. A URL that does not open an HTTP connection fails the cast, and the runCatching
     * in fetch catches that.
     */
    private fun read(url: String): ByteArray =
        (java.net.URL(url).openConnection() as java.net.HttpURLConnection).run {
            connectTimeout = 5_000
            readTimeout = 8_000
            // For error status codes the input stream throws an IOException. The finally block
            // disconnects whether the read succeeds or fails.
            try { inputStream.use { it.readBytes() } } finally { disconnect() }
        }
}
