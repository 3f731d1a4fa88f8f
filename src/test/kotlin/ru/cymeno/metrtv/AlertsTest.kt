/*
 * Checks show reminders scheduled through AlarmManager and the WorkManager workers that post news
 * and new-episode notifications, observed through Robolectric's NotificationManager and
 * AlarmManager shadows. Feeds and playlist files come from the Channel stub server, which each
 * test rewrites before a run. setUp grants POST_NOTIFICATIONS so that posting is not refused.
 * Workers are run directly with TestListenableWorkerBuilder, while Host.app sets up WorkManager on
 * a synchronous executor so that enqueued work is visible at once.
 */
package ru.cymeno.metrtv

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @After fun tearDown() = Host.stop()

    /**
     * Assigned in setUp before every test, together with the permission grant.
     */
    private lateinit var c: Context
    private val nm get() = shadowOf(c.getSystemService(NotificationManager::class.java))
    /**
     * The getter re-reads on each access, so every use sees the current list of scheduled alarms.
     */
    private val alarms get() = shadowOf(c.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before fun setUp() {
        shadowOf(Host.app().also { c = it }).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Builds the worker for the test context and blocks on its future, returning the worker's
     * Result for the assertion.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<W>(c).build().startWork().get() }

    /**
     * Exact alarms must be allowed for remind to schedule anything. The trigger time is start −
     * LEAD_MS. Firing the PendingIntent posts on the "reminders" channel with a tap target of
     * "efir", and it removes the reminder from the stored map.
     */
    @Test fun reminderIsSetFiveMinutesAheadAndPostedByItsAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val bridge = Host.start().get().Bridge()
        val start = System.currentTimeMillis() + 30 * 60_000
        bridge.remind("p1", "Новости", start.toDouble(), true)
        assertTrue(bridge.reminders().contains("\"p1\""))
        val alarm = alarms.single()
        assertEquals(start - Metr.LEAD_MS, alarm.triggerAtMs)
        alarm.operation!!.send(); Host.idle()
        val n = nm.allNotifications.single()
        assertEquals("Скоро на ТВ-Канал: Новости", n.extras.getString("android.title"))
        assertEquals("reminders", n.channelId)
        assertEquals("efir", shadowOf(n.contentIntent).savedIntent.getStringExtra("open"))
        assertEquals("{}", bridge.reminders())
    }

    @Test fun reminderTimingRules() {
        val now = System.currentTimeMillis()
        Metr.setReminder(c, "soon", "Скоро", now + 3 * 60_000, true)
        // A start three minutes away is already inside the lead, so the alarm is set one to two
        // seconds from now instead of before now.
        assertTrue(alarms.single().triggerAtMs - now in 1000..2000)  // less than 5 minutes: at once
        Metr.setReminder(c, "soon", "Скоро", now + 3 * 60_000, false)
        assertTrue(alarms.isEmpty())                              // off cancels it
        Metr.setReminder(c, "past", "Было", now - 60_000, true)
        assertTrue(alarms.isEmpty())                              // a past start sets nothing
        Metr.setReminder(c, "later", "Потом", now + 3_600_000, true)
        // Emptying the shadow's list stands for alarms the system no longer holds; rescheduleAll
        // must rebuild them from the stored reminders alone.
        shadowOf(c.getSystemService(AlarmManager::class.java)).scheduledAlarms.clear()
        Metr.rescheduleAll(c)                                     // at start: past dropped, the rest set again
        assertEquals(setOf("later"), Metr.reminders(c).keys().asSequence().toSet())
        assertEquals(now + 3_600_000 - Metr.LEAD_MS, alarms.single().triggerAtMs)
    }

    /**
     * The first run only records the links it has seen. The second feed has five new items ahead
     * of the old one, and only the first three (2, 3, 4) are posted. The title arrives as &amp;
     * inside CDATA, so the posted text has been unescaped to &. news_top_l keeps the first link of
     * the feed.
     */
    @Test fun newsAlertsAfterASilentFirstRun() {
        Channel.rss("https://n/1" to "Первая")
        assertEquals(ListenableWorker.Result.success(), run<NewsWorker>())
        assertTrue(nm.allNotifications.isEmpty())                 // the first run only records
        Channel.rss(*(2..6).map { "https://n/$it" to "Новость &amp; $it" }.toTypedArray(), "https://n/1" to "Первая")
        run<NewsWorker>()
        val posted = nm.allNotifications
        assertEquals(setOf("Новость & 2", "Новость & 3", "Новость & 4"),
            posted.map { it.extras.getString("android.text") }.toSet())    // at most 3 new ones
        assertTrue(posted.all { it.channelId == "news" })
        val tap = shadowOf(posted.first { it.extras.getString("android.text") == "Новость & 3" }.contentIntent).savedIntent
        assertEquals("news", tap.getStringExtra("open"))
        assertEquals("https://n/3", tap.getStringExtra("url"))
        assertEquals("https://n/2", Metr.prefs(c).getString("news_top_l", null))
    }

    /**
     * With n_news false, nothing is posted, but the new link still enters news_seen. When rss.xml
     * is deleted the fetch fails, so the worker asks for a retry and leaves every preference
     * unchanged.
     */
    @Test fun newsRules() {
        Channel.rss("https://n/1" to "Первая"); run<NewsWorker>()
        Metr.prefs(c).edit().putBoolean("n_news", false).commit()
        Channel.rss("https://n/2" to "Вторая", "https://n/1" to "Первая")
        run<NewsWorker>()
        assertTrue(nm.allNotifications.isEmpty())                 // off: silent, but recorded
        assertTrue("https://n/2" in Metr.prefs(c).getStringSet("news_seen", null)!!)
        Channel.remove("rss.xml")
        val before = Metr.prefs(c).all
        assertEquals(ListenableWorker.Result.retry(), run<NewsWorker>())
        assertEquals(before, Metr.prefs(c).all)
    }

    /**
     * Starting the activity enqueues "news" but not "episodes". Setting n_news to false cancels
     * "news", and setFavorites stores the list and enqueues "episodes".
     */
    @Test fun newsWorkFollowsTheSwitch() {
        val bridge = Host.start().get().Bridge()
        val wm = WorkManager.getInstance(c)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("news").get().single().state)
        assertTrue(wm.getWorkInfosForUniqueWork("episodes").get().isEmpty())
        bridge.setPref("n_news", false)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("news").get().single().state)
        bridge.setFavorites("""[{"type":"pl","id":"77","t":"Шоу"}]""")
        assertEquals(1, JSONArray(Metr.prefs(c).getString("fav", "[]")).length())
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("episodes").get().single().state)
    }

    /**
     * Each TSV row has three tab-separated fields, and the record for a playlist joins the first
     * two with an underscore, so "5\t12" becomes "5_12". The first run records the last row
     * silently, and a new last row posts one alert with its title. The missing "nope" playlist
     * gets no record, and an empty file keeps "5_13" and posts nothing.
     */
    @Test fun episodeAlertWhenANewerVideoAppears() {
        Metr.prefs(c).edit().putString("fav", """[{"type":"pl","id":"77","t":"Шоу"},{"type":"pl","id":"nope","t":"Нет"}]""").commit()
        Channel.put("videos/77.tsv", "5\t11\tПервый\n5\t12\tВторой\n")
        run<EpisodesWorker>()
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals("5_12", Metr.prefs(c).getString("fav_last", null)!!.let { org.json.JSONObject(it).getString("77") })
        Channel.put("videos/77.tsv", "5\t11\tПервый\n5\t12\tВторой\n5\t13\tТретий\n")
        run<EpisodesWorker>()
        val n = nm.allNotifications.single()
        assertEquals("Новый выпуск: Шоу", n.extras.getString("android.title"))
        assertEquals("Третий", n.extras.getString("android.text"))
        assertEquals("video", shadowOf(n.contentIntent).savedIntent.getStringExtra("open"))
        assertNull(org.json.JSONObject(Metr.prefs(c).getString("fav_last", "{}")!!).optString("nope", null))
        Channel.put("videos/77.tsv", "")                          // no videos: the record stays
        run<EpisodesWorker>()
        assertEquals("5_13", org.json.JSONObject(Metr.prefs(c).getString("fav_last", "{}")!!).getString("77"))
        assertEquals(1, nm.allNotifications.size)
    }
}
