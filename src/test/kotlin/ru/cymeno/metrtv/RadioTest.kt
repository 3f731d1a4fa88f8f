/*
 * Checks RadioService's media3 session and the home-screen widgets: page-driven play, pause and
 * metadata, the toggle and sleep-timer commands, masking of service titles by the station name,
 * re-preparing after stream errors, and schedule boundaries. The player is reached through
 * Host.player, which connects a MediaController when no session exists yet. Real loads run on the
 * player's own thread, so such waits use Host.until, while timers use looper idleFor.
 */
package ru.cymeno.metrtv

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @After fun tearDown() = Host.stop()

    private val prefs get() = Metr.prefs(Host.app())
    private val player: Player get() = Host.player()
    /**
     * Calls onStartCommand directly with the action and a "min" extra, as the service's own
     * intents would.
     */
    private fun command(action: String, min: Int = 0) =
        Host.radio.onStartCommand(Intent(action).putExtra("min", min), 0, 1)
    private fun later(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    /**
     * The stub server serves thirty seconds of silent WAV, so the player really reaches isPlaying.
     * radioPlay saves r_url, r_station and r_play and tells the page through __radio. radioMeta
     * stores "artist — title" in r_np. Overwriting r_np shows that a repeat of the same metadata
     * leaves it untouched.
     */
    @Test fun pagePlaysTheRadioAndSetsItsMetadata() {
        Channel.wav("play/metrfm")
        val a = Host.start().get(); val bridge = a.Bridge()
        bridge.radioPlay("https://radio-news.example/play/metrfm", "МЭТР ФМ")
        Host.until { player.isPlaying }
        assertEquals("https://radio-news.example/play/metrfm", prefs.getString("r_url", null))
        assertEquals("МЭТР ФМ", prefs.getString("r_station", null))
        assertTrue(RadioService.playingNow && prefs.getBoolean("r_play", false))
        Host.until { shadowOf(a.web).lastEvaluatedJavascript == "window.__radio&&__radio(true)" }

        bridge.radioMeta("Песня", "Певица", ""); Host.idle()
        assertEquals("Певица — Песня", prefs.getString("r_np", null))
        assertEquals("Песня", player.currentMediaItem!!.mediaMetadata.title.toString())
        prefs.edit().putString("r_np", "как было").commit()
        bridge.radioMeta("Песня", "Певица", ""); Host.idle()          // unchanged: nothing happens
        assertEquals("как было", prefs.getString("r_np", null))

        bridge.radioPause(); Host.idle()
        assertFalse(player.playWhenReady || RadioService.playingNow)
    }

    /**
     * TOGGLE on an empty player plays DEF_URL. SLEEP takes minutes, so 30 gives 30 × 60 = 1800 s,
     * and 0 cancels. After one minute plus a second the timer pauses the player. Any pause clears
     * the timer, and onTaskRemoved while paused stops the service, whose destruction saves r_play
     * as false.
     */
    @Test fun toggleAndSleepTimer() {
        Host.app(); Host.bindRadio()
        command(RadioService.ACT_TOGGLE)                              // empty player: the saved stream
        assertEquals(RadioService.DEF_URL, player.currentMediaItem!!.mediaId)
        assertTrue(player.playWhenReady)
        command(RadioService.ACT_SLEEP, 30)
        assertEquals(1800L, RadioService.sleepLeftSec())
        command(RadioService.ACT_SLEEP, 0)                            // 0 cancels
        assertEquals(0L, RadioService.sleepLeftSec())
        command(RadioService.ACT_SLEEP, 1)
        later(61)                                                     // the timer pauses the player
        assertFalse(player.playWhenReady)
        assertEquals(0L, RadioService.sleepLeftSec())
        command(RadioService.ACT_TOGGLE); command(RadioService.ACT_SLEEP, 5)
        command(RadioService.ACT_TOGGLE)                              // playing: pauses, and any pause clears the timer
        assertFalse(player.playWhenReady)
        assertEquals(0L, RadioService.sleepLeftSec())
        Host.radio.onTaskRemoved(null)                                // paused: the service stops
        assertTrue(shadowOf(Host.radio).isStoppedBySelf)
        Host.stop()
        assertFalse(prefs.getBoolean("r_play", true))
    }

    /**
     * A blank title and a title matching the station name after a whitespace change, such as a
     * double space, are both replaced in title, artist and album. A real song keeps its title and
     * is stored as "artist — title"; a station title stores "" in r_np.
     */
    @Test fun sessionMetadataMasksServiceTitlesWithTheStation() {
        Host.app(); Host.bindRadio()
        fun shown(title: String, artist: String): MediaMetadata {
            player.setMediaItem(MediaItem.Builder().setUri(RadioService.DEF_URL).setMediaId(RadioService.DEF_URL)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist).build()).build())
            Host.idle()
            return player.mediaMetadata
        }
        val blank = shown(" ", "МЭТР")
        assertEquals("Марий Эл Радио", blank.title.toString())
        assertEquals("Марий Эл Радио", blank.artist.toString())
        assertEquals("Марий Эл Радио", blank.albumTitle.toString())
        assertEquals("Марий Эл Радио", shown("Радио  Марий Эл", "Певец").title.toString())
        val song = shown("Песня", "Певец")
        assertEquals("Песня", song.title.toString())
        assertEquals("Певец — Песня", prefs.getString("r_np", null))
        shown("Марий Эл Радио", "МЭТР")
        assertEquals("", prefs.getString("r_np", null))               // station and placeholder are no song
    }

    /**
     * Each failure leaves the player IDLE until its delay ends, and one second later it has been
     * prepared again. The first four retries wait 3 s and the fifth waits 6 s.
     */
    @Test fun streamErrorsArePreparedAgain() {
        Host.app(); Host.bindRadio()
        player.setMediaItem(MediaItem.fromUri("https://radio-news.example/play/none"))
        player.prepare(); player.play()
        for (wait in listOf(3L, 3, 3, 3, 6)) {                        // 3 s for the first four tries, then 6 s
            Host.until { player.playerError != null }
            later(wait - 1)
            assertEquals(Player.STATE_IDLE, player.playbackState)
            later(1)
            assertTrue(player.playbackState != Player.STATE_IDLE)
        }
    }

    /**
     * Before any schedule the air line shows the placeholder. After setSchedule, the entry started
     * ten minutes ago is on air and the later one is shown as "Далее". The radio line joins
     * station and r_np, and the button shows ic_play until the saved stream plays. A click on the
     * widget root launches MainActivity.
     */
    @Test fun widgetShowsProgrammeAndRadioAndTogglesIt() {
        val app = Host.app(); Host.bindRadio()
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(RadioFmWidget::class.java, R.layout.widget)
        fun text(v: Int) = mgr.getViewFor(id).findViewById<TextView>(v).text.toString()
        assertEquals("Программа загружается…", text(R.id.w_air))
        val now = System.currentTimeMillis()
        prefs.edit().putString("r_station", "МЭТР ФМ").putString("r_np", "Певица — Песня").commit()
        Host.start().get().Bridge().setSchedule(JSONArray()
            .put(JSONObject().put("s", now - 600_000).put("tm", "18:00").put("t", "Новости"))
            .put(JSONObject().put("s", now + 600_000).put("tm", "18:20").put("t", "Кино")).toString())
        assertEquals("18:00  Новости", text(R.id.w_air))
        assertEquals("Далее 18:20  Кино", text(R.id.w_next))
        assertEquals("♪ МЭТР ФМ · Певица — Песня", text(R.id.w_radio))
        fun icon() = shadowOf(mgr.getViewFor(id).findViewById<ImageView>(R.id.w_btn).drawable).createdFromResId
        assertEquals(R.drawable.ic_play, icon())

        mgr.getViewFor(id).findViewById<ImageView>(R.id.w_btn).performClick()
        Host.until { player.playWhenReady }                           // WidgetToggleReceiver played the saved stream
        assertEquals(RadioService.DEF_URL, player.currentMediaItem!!.mediaId)
        assertEquals(R.drawable.ic_stop, icon())

        mgr.getViewFor(id).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * The last entry counts as on air for one hour after its start: one second after the start it
     * shows, and 3601 s after it does not. A schedule that starts in the future shows the
     * placeholder with an empty next line.
     */
    @Test fun scheduleBoundaries() {
        val app = Host.app()
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(MetrWidget::class.java, R.layout.widget)
        fun show(vararg starts: Long): Pair<String, String> {
            val sch = JSONArray()
            starts.forEachIndexed { i, s -> sch.put(JSONObject().put("s", s).put("tm", "$i").put("t", "П$i")) }
            prefs.edit().putString("sched", sch.toString()).commit()
            Metr.updateWidgets(app)
            val v = mgr.getViewFor(id)
            return v.findViewById<TextView>(R.id.w_air).text.toString() to v.findViewById<TextView>(R.id.w_next).text.toString()
        }
        val now = System.currentTimeMillis()
        assertEquals("1  П1" to "", show(now - 7_200_000, now - 1_000))         // the last lasts one hour, no next
        assertEquals("Программа загружается…" to "", show(now - 7_200_000, now - 3_601_000))
        assertEquals("Программа загружается…" to "", show(now + 60_000))         // nothing on air yet
    }
}
