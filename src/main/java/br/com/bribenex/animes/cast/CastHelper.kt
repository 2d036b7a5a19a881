/*
 * Wraps the shared Google Cast context so screens can show a cast button and send an HLS stream to
 * a connected device. maybeInit lazily fetches the context and keeps it in one shared field.
 * attachButton and loadMedia call it first, so either may run before any explicit setup. Every
 * call swallows failures: the button is hidden, hasSession reports false, and loadMedia shows a
 * short Toast instead of throwing.
 */
package br.com.bribenex.animes.cast

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext

object CastHelper {

    /**
     * Stays null until a fetch succeeds; a null here means casting is treated as unavailable.
     */
    private var castContext: CastContext? = null

    // Inicializa o Cast de forma preguiçosa; qualquer falha deixa o Cast desativado.
    fun maybeInit(context: Context) {
        try {
            // Once set, the context is reused, but after a failure each later call tries the fetch
            // again.
            if (castContext == null) {
                castContext = CastContext.getSharedInstance(context.applicationContext)
            }
        } catch (_: Throwable) {
            castContext = null
        }
    }

    // Liga um botão de MediaRouteButton (o "cast") à Activity.
    fun attachButton(activity: ComponentActivity, button: MediaRouteButton) {
        try {
            maybeInit(activity)
            // The button is hidden rather than disabled when casting cannot start, so it takes no
            // layout space.
            if (castContext != null) {
                CastButtonFactory.setUpMediaRouteButton(activity, button)
                button.visibility = View.VISIBLE
            } else {
                button.visibility = View.GONE
            }
        } catch (_: Throwable) {
            button.visibility = View.GONE
        }
    }

    fun hasSession(): Boolean {
        return try {
            castContext?.sessionManager?.currentCastSession != null
        } catch (_: Throwable) {
            false
        }
    }

    // Manda uma URL HLS (.m3u8) para a TV que estiver conectada.
    fun loadMedia(context: Context, m3u8: String, title: String) {
        try {
            // Setup is tried once more here; if it still fails, the call returns without any
            // Toast.
            if (castContext == null) {
                maybeInit(context)
                if (castContext == null) return
            }
            val session = castContext?.sessionManager?.currentCastSession
            if (session == null) {
                Toast.makeText(context, "Conecte a uma TV primeiro", Toast.LENGTH_SHORT).show()
                return
            }
            val client = session.remoteMediaClient
            if (client == null) {
                Toast.makeText(context, "TV não pronta", Toast.LENGTH_SHORT).show()
                return
            }

            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
                putString(MediaMetadata.KEY_TITLE, title)
            }
            val mediaInfo = MediaInfo.Builder(m3u8)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegURL")
                .setMetadata(metadata)
                .build()

            // Starts playback automatically from position 0 ms on the receiver.
            client.load(mediaInfo, true, 0L)
        } catch (_: Throwable) {
            Toast.makeText(context, "Falha ao transmitir para a TV", Toast.LENGTH_SHORT).show()
        }
    }
}
