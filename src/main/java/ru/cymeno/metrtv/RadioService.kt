/*
 * Media service that streams one radio URL through ExoPlayer and exposes it as a media session. A
 * player listener mirrors the play state and now-playing text into shared preferences and redraws
 * widgets. A forwarding wrapper rewrites the metadata that controllers see, so the station name
 * fills blank or placeholder fields. Start intents either toggle playback, building the media item
 * from the saved URL when none is loaded, or arm a sleep timer. Sleep and reconnect runnables
 * share one main-thread handler and are cancelled on any pause and on destroy.
 */
package ru.cymeno.metrtv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class RadioService : MediaSessionService() {
    private var session: MediaSession? = null
    private val h = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread at the deadline; the pause also fires the play-state listener, which
     * cancels the retry callback.
     */
    private val sleepRun = Runnable { session?.player?.pause(); sleepAt = 0L }
    /**
     * Reconnects only if playback is still wanted and the player fell idle after an error, jumping
     * to the default position before preparing again.
     */
    private val retryRun = Runnable { val p = session?.player
        if (p != null && p.playWhenReady && p.playbackState == Player.STATE_IDLE) { p.seekToDefaultPosition(); p.prepare() } }
    /**
     * Count of consecutive error retries; reset when playback reaches READY or is paused.
     */
    private var retryN = 0

    companion object {
        @JvmStatic @Volatile var playingNow: Boolean = false
        @Volatile var sleepAt: Long = 0L   // elapsedRealtime-момент остановки (0 = таймер выкл)
        const val ACT_TOGGLE = "ru.cymeno.metrtv.RADIO_TOGGLE"
        const val ACT_SLEEP = "ru.cymeno.metrtv.RADIO_SLEEP"
        const val DEF_URL = "https://radio-news.example/play/mer"
        /**
         * Whole seconds left, floored and never negative; e.g. 90 500 ms remaining gives 90, and a
         * passed deadline gives 0.
         */
        fun sleepLeftSec(): Long = if (sleepAt == 0L) 0 else maxOf(0L, (sleepAt - SystemClock.elapsedRealtime()) / 1000)
        /**
         * Any URL containing metrfm maps to one station; null or any other URL maps to the other.
         */
        fun stationName(url: String?): String = if (url != null && url.contains("metrfm")) "МЭТР ФМ" else "Марий Эл Радио"
        // «Радио Марий Эл» → «Марий Эл Радио»
        fun fixName(s: String): String {
            return s.replace(Regex("Радио\\s+Марий\\s+Эл", RegexOption.IGNORE_CASE), "Марий Эл Радио").trim()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The true flag lets the player manage audio focus, unplugging headphones pauses, and a
        // network wake lock keeps streaming with the screen off.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playingNow = playWhenReady
                Metr.prefs(this@RadioService).edit().putBoolean("r_play", playWhenReady).apply()
                Metr.updateWidgets(this@RadioService)
                // Any pause, whether from the sleep timer or a controller, cancels pending sleep
                // and retry work and clears the deadline.
                if (!playWhenReady) { h.removeCallbacks(sleepRun); h.removeCallbacks(retryRun); retryN = 0; sleepAt = 0L }
            }
            override fun onPlayerError(error: PlaybackException) {
                // At most 400 retries, and only while playback is wanted: after the increment,
                // retryN 1 to 4 waits 3 s and 5 to 400 waits 6 s.
                if (player.playWhenReady && retryN < 400) { retryN++; h.removeCallbacks(retryRun)
                    h.postDelayed(retryRun, if (retryN < 5) 3_000L else 6_000L) }
            }
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) retryN = 0 }
            // Joins the artist and title tags with a dash, dropping blanks, the placeholder artist
            // and the station name; e.g. artist equal to the station plus title Song gives just
            // Song.
            override fun onMediaMetadataChanged(md: MediaMetadata) {
                val station = stationName(Metr.prefs(this@RadioService).getString("r_url", DEF_URL))
                val np = listOfNotNull(md.artist?.toString(), md.title?.toString())
                    .map(::fixName)
                    .filter { it.isNotBlank() && it != "МЭТР" && it != station }
                    .distinct().joinToString(" — ")
                Metr.prefs(this@RadioService).edit().putString("r_station", station).putString("r_np", np).apply()
                Metr.updateWidgets(this@RadioService)
            }
        })
        // Маска: в метаданных сессии вместо пустых или служебных title/artist показываем название станции;
        // displayTitle сбрасываем, album = станция.
        val shown = object : ForwardingPlayer(player) {
            // The station comes from the current item's id, or from the saved URL when none is
            // loaded; with no tags at all, title, artist and album all show the station.
            override fun getMediaMetadata(): MediaMetadata {
                val orig = super.getMediaMetadata()
                val url = currentMediaItem?.mediaId ?: Metr.prefs(this@RadioService).getString("r_url", DEF_URL)
                val station = stationName(url)
                val title = orig.title?.toString()?.let(::fixName)
                val artist = orig.artist?.toString()?.let(::fixName)
                val t = title?.takeUnless { it.isBlank() || it == station } ?: station
                val a = artist?.takeUnless { it.isBlank() || it == station || it == "МЭТР" } ?: station
                return orig.buildUpon()
                    .setStation(station).setTitle(t).setArtist(a)
                    .setDisplayTitle(null).setAlbumTitle(station)
                    .build()
            }
        }
        // Tapping the session opens the main screen on its radio section, reusing the instance
        // already on top.
        session = MediaSession.Builder(this, shown)
            .setSessionActivity(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open","radio"),
                PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val p = session?.player
        when (intent?.action) {
            // When playback is not wanted, an item is built only if the playlist is empty, so an
            // already loaded item keeps its original URL.
            ACT_TOGGLE -> p?.let {
                if (it.playWhenReady) it.pause()
                else { if (it.mediaItemCount == 0) it.setMediaItem(
                    MediaItem.Builder().setUri(Metr.prefs(this).getString("r_url", DEF_URL))
                        .setMediaId(Metr.prefs(this).getString("r_url", DEF_URL))
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setTitle(stationName(Metr.prefs(this).getString("r_url", DEF_URL)))
                            .setArtist("МЭТР")
                            .setStation(stationName(Metr.prefs(this).getString("r_url", DEF_URL)))
                            .build()).build())
                    // Prepare runs on each start so a player left idle by an error or stop
                    // restarts.
                    it.prepare(); it.play() }
            }
            ACT_SLEEP -> {
                // Minutes come from the extra; e.g. 15 puts the deadline 900 000 ms ahead, while 0
                // or a missing extra cancels the timer.
                val min = intent?.getIntExtra("min", 0) ?: 0
                h.removeCallbacks(sleepRun)
                if (min > 0) { sleepAt = SystemClock.elapsedRealtime() + min * 60_000L; h.postDelayed(sleepRun, min * 60_000L) }
                else sleepAt = 0L
            }
        }
        // Every intent, handled here or not, is still passed on to the session service.
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session
    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the app task is swiped away, the service stays only if playback is wanted and an
        // item is loaded.
        if (session?.player?.playWhenReady != true || session?.player?.mediaItemCount == 0) stopSelf()
    }
    override fun onDestroy() {
        // Cancels timers and publishes a stopped state before releasing the player and then the
        // session.
        h.removeCallbacks(sleepRun); h.removeCallbacks(retryRun); sleepAt = 0L
        playingNow = false
        Metr.prefs(this).edit().putBoolean("r_play", false).apply()
        Metr.updateWidgets(this)
        session?.let { it.player.release(); it.release() }; session = null; super.onDestroy()
    }
}
