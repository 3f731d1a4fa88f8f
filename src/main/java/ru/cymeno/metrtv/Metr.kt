/*
 * Groups the app's shared Android helpers around one private preferences file named "metr":
 * notification channels and posting, a blocking HTTP download, AlarmManager reminders, WorkManager
 * periodic jobs and home-screen widget rendering. Reminders are kept as a JSON object under "rem",
 * and every alarm's PendingIntent is rebuilt from the reminder key alone by pi, so setReminder,
 * schedule, cancel and rescheduleAll stay in step only while they use the same key. syncWork reads
 * the toggles "n_news" and "n_ep" and the "fav" array. updateWidgets reads the cached "sched"
 * array and the radio state "r_play", "r_station" and "r_np".
 */
package ru.cymeno.metrtv

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Общие помощники для уведомлений, напоминаний, фоновых задач и виджета. */
object Metr {
    const val CH_REM = "reminders"
    const val CH_NEWS = "news"
    const val CH_EP  = "episodes"
    /**
     * 5 × 60 000 = 300 000 ms; schedule subtracts it from a programme's start time to get the
     * alarm time.
     */
    const val LEAD_MS = 5L * 60_000L   // напоминание за 5 минут

    /**
     * Every helper here reads and writes this one file, so its keys ("rem", "fav", "sched",
     * "n_news", "n_ep", "r_*") form a contract with the rest of the app.
     */
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("metr", Context.MODE_PRIVATE)

    /**
     * Creating a channel whose id already exists does not replace it, so repeated calls are
     * harmless and the importance given here only takes effect the first time.
     */
    fun channels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_REM,  "Напоминания о передачах", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_NEWS, "Срочные новости", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(CH_EP,   "Новые выпуски избранного", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Показать уведомление; open — куда перейти по тапу, url — что там открыть. */
    fun notify(c: Context, ch: String, id: Int, title: String, text: String, open: String, url: String? = null) {
        // On API 33+ without the runtime permission the notification is dropped silently, with no
        // retry.
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        channels(c)
        // The request code is the notification id. PendingIntent matching ignores extras, so a
        // second notification with the same id reuses this intent. FLAG_UPDATE_CURRENT replaces
        // its "open" and "url" extras.
        val tap = PendingIntent.getActivity(c, id,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open", open).putExtra("url", url),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // ch should be one of the CH_ ids created by channels(); on Android 8+ a notification
        // posted to an unknown channel is not shown.
        val n = NotificationCompat.Builder(c, ch)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tap).setAutoCancel(true).setColor(0xFFE52522.toInt()).build()
        // Posting uses ch as the tag, so equal ids on different channels do not replace each
        // other; any exception from posting is swallowed.
        runCatching { NotificationManagerCompat.from(c).notify(ch, id, n) }
    }

    /** Скачать URL в строку. */
    fun get(url: String): String {
        // Blocks the calling thread for up to 15 s to connect and 20 s between reads, so it must
        // run off the main thread.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("User-Agent", "MetrTVApp/${BuildConfig.VERSION_NAME}")
        }
        // HttpURLConnection throws IOException here for 4xx/5xx statuses and on timeouts; those
        // exceptions reach the caller. The body is decoded as UTF-8.
        return conn.inputStream.bufferedReader().use { it.readText() }
            .also { conn.disconnect() }
    }

    // ---- Напоминания (будильники AlarmManager) ----
    // Храним ключ -> { t (имя), at (epoch-start) }. PendingIntent адресуется
    // данными intent'а, поэтому для отмены достаточно ключа.

    fun reminders(c: Context): JSONObject = JSONObject(prefs(c).getString("rem", "{}")!!)

    /** Включить/выключить напоминание по ключу передачи и сразу (пере)ставить/снять будильник. */
    fun setReminder(c: Context, id: String, title: String, startMs: Long, on: Boolean) {
        val j = reminders(c)
        // Turning a key on again overwrites its stored title and start time rather than adding a
        // second entry.
        if (on) j.put(id, JSONObject().put("t", title).put("at", startMs)) else j.remove(id)
        // apply() updates the in-memory prefs at once, so a following reminders() call already
        // sees the change.
        prefs(c).edit().putString("rem", j.toString()).apply()
        // The alarm is changed after the map is saved, so the map and rescheduleAll agree on which
        // keys should have alarms.
        if (on) schedule(c, id, title, startMs) else cancel(c, id)
    }

    private fun pi(c: Context, key: String, title: String = "", at: Long = 0): PendingIntent {
        val i = Intent(c, ReminderReceiver::class.java).setAction("ru.cymeno.metrtv.REMIND")
            .setData(Uri.parse("metr://rem/" + Uri.encode(key)))
            .putExtra("id", key).putExtra("t", title).putExtra("at", at)
        // FLAG_UPDATE_CURRENT swaps in the new extras, so rescheduling an existing key updates the
        // title and time the receiver gets.
        return PendingIntent.getBroadcast(c, key.hashCode(), i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Точный ли будильник доступен (API 31+ спрашивает отдельное разрешение). */
    fun canExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun schedule(c: Context, id: String, title: String, startMs: Long) {
        // Example: start 20:00 gives fire 19:55.
        val fire = startMs - LEAD_MS
        // The test uses the start, not the fire time, so a programme starting within five minutes
        // still gets a reminder.
        if (startMs < System.currentTimeMillis()) return   // передача уже прошла
        val am = c.getSystemService(AlarmManager::class.java)
        val p = pi(c, id, title, startMs)
        // If now is 19:58 for that 20:00 start, fire is already past and the alarm goes off one
        // second from now.
        val trig = maxOf(fire, System.currentTimeMillis() + 1000)
        // Both variants are of the AllowWhileIdle kind, so the alarm can also fire while the
        // device is dozing.
        if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, p)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, p)     // неточно — уведомление опоздает, но придёт
    }

    fun cancel(c: Context, id: String) {
        // pi with default title and time still matches the scheduled intent, because matching
        // compares action, data and request code, not extras.
        c.getSystemService(AlarmManager::class.java).cancel(pi(c, id))
    }

    /** Завести все будущие напоминания, прошедшие — убрать. */
    fun rescheduleAll(c: Context) {
        // Every entry whose start lies ahead is armed again; schedule replaces any existing alarm
        // for the same key.
        val j = reminders(c); val now = System.currentTimeMillis()
        val dead = mutableListOf<String>()
        j.keys().forEach { k ->
            val o = j.getJSONObject(k); val at = o.getLong("at")
            if (at < now) dead.add(k) else schedule(c, k, o.getString("t"), at)
        }
        // Keys are removed only after the loop, because removing while the keys() iterator is
        // walking would throw ConcurrentModificationException.
        dead.forEach { j.remove(it) }
        prefs(c).edit().putString("rem", j.toString()).apply()
    }

    // ---- Воркеры ----

    /** По текущим настройкам поставить нужные периодические задачи, остальные снять. */
    fun syncWork(c: Context) {
        val p = prefs(c); val w = WorkManager.getInstance(c)
        val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        if (p.getBoolean("n_news", true))
            // KEEP leaves an already enqueued job untouched, so calling syncWork often does not
            // restart the 30-minute period.
            w.enqueueUniquePeriodicWork("news", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<NewsWorker>(30, TimeUnit.MINUTES).setConstraints(net).build())
        else w.cancelUniqueWork("news")
        // The episodes job runs only while the "fav" array has at least one element; switching it
        // on with an empty list cancels the job.
        if (p.getBoolean("n_ep", true) && JSONArray(p.getString("fav", "[]")).length() > 0)
            w.enqueueUniquePeriodicWork("episodes", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<EpisodesWorker>(1, TimeUnit.HOURS).setConstraints(net).build())
        else w.cancelUniqueWork("episodes")
    }

    // ---- Виджет ----

    /** Перерисовать все размещённые виджеты из кэша программы и состояния радио. */
    fun updateWidgets(c: Context) {
        val mgr = AppWidgetManager.getInstance(c)
        // All three providers get the same RemoteViews built below, so every placed widget shows
        // the same content.
        val ids = listOf(MetrWidget::class.java, RadioFmWidget::class.java, RadioMerWidget::class.java)
            .flatMap { mgr.getAppWidgetIds(ComponentName(c, it)).toList() }.toIntArray()
        // With no widget placed, the cached schedule is not parsed.
        if (ids.isEmpty()) return
        val p = prefs(c); val now = System.currentTimeMillis()
        var aired = "Программа загружается…"; var next = ""
        // Any parsing error keeps the placeholder text and an empty "next" line.
        runCatching {
            val sch = JSONArray(p.getString("sched", "[]"))
            for (i in 0 until sch.length()) {
                val e = sch.getJSONObject(i)
                val s = e.getLong("s")
                // An entry ends where the next one starts; the last entry is given one hour.
                // Example: entries at 18:00 and 18:30 and now 18:10 selects the first one and
                // shows the 18:30 one as next.
                val end = if (i + 1 < sch.length()) sch.getJSONObject(i + 1).getLong("s") else s + 3600_000
                // If no entry covers now, the loop ends without a match and the placeholder stays.
                if (now in s until end) {
                    aired = "${e.getString("tm")}  ${e.getString("t")}"
                    if (i + 1 < sch.length()) { val nn = sch.getJSONObject(i + 1); next = "Далее ${nn.getString("tm")}  ${nn.getString("t")}" }
                    break
                }
            }
        }
        val player = p.getBoolean("r_play", false)
        // With r_np "Song" this gives "<station> · Song"; a blank or missing r_np adds nothing.
        val radio = (p.getString("r_station", "Марий Эл Радио") ?: "") +
                    (p.getString("r_np", "")?.let { if (it.isBlank()) "" else " · $it" } ?: "")
        val views = RemoteViews(c.packageName, R.layout.widget)
        views.setTextViewText(R.id.w_air, aired)
        views.setTextViewText(R.id.w_next, next)
        views.setTextViewText(R.id.w_radio, "♪ $radio")
        views.setImageViewResource(R.id.w_btn, if (player) R.drawable.ic_stop else R.drawable.ic_play)
        // Fixed request codes 7 and 8 mean every update reuses the same two PendingIntents.
        views.setOnClickPendingIntent(R.id.w_btn, PendingIntent.getBroadcast(c, 7,
            Intent(c, WidgetToggleReceiver::class.java), PendingIntent.FLAG_IMMUTABLE))
        views.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 8,
            Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
        mgr.updateAppWidget(ids, views)
    }
}
