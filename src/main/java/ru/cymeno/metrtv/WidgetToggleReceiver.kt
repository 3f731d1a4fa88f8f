/*
 * Toggles radio playback from a widget broadcast by connecting a MediaController to RadioService
 * in the background. goAsync keeps the broadcast open until the controller connects. Playback then
 * pauses if it is playing, or otherwise starts, loading the saved station first if the player is
 * empty. If the controller fails to connect, the broadcast finishes at once.
 */
package ru.cymeno.metrtv

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

class WidgetToggleReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val pending = goAsync()
        val app = c.applicationContext
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, RadioService::class.java)))
            .buildAsync()
        future.addListener({
            val mc = runCatching { future.get() }.getOrNull()
            if (mc != null) {
                if (mc.playWhenReady) mc.pause()
                else {
                    // An empty player gets one item built from the saved URL and station name,
                    // with the stored defaults as fallbacks. The URL also serves as the media id.
                    if (mc.mediaItemCount == 0) {
                        val prefs = Metr.prefs(app)
                        val url = prefs.getString("r_url", RadioService.DEF_URL)!!
                        val st = prefs.getString("r_station", "Городское Радио")!!
                        mc.setMediaItem(
                            MediaItem.Builder().setUri(url).setMediaId(url)
                                .setMediaMetadata(MediaMetadata.Builder().setTitle(st).setArtist("ТВ-Канал").setStation(st).build()).build()
                        )
                    }
                    mc.prepare(); mc.play()
                }
                // The controller is released and the broadcast finished 1500 ms after the pause or
                // play command, on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    MediaController.releaseFuture(future)
                    pending.finish()
                }, 1500)
            } else pending.finish()
        }, ContextCompat.getMainExecutor(app))
    }
}
