/*
 * Checks favourite playlists (entries with type "pl") for new videos and raises a notification. It
 * fetches each playlist's first page and treats its first video as the newest, keyed as
 * owner_id_id. It compares that key with the one stored per playlist under "fav_last". The new key
 * is always stored, and the whole map is saved once after the loop.
 */
package ru.cymeno.metrtv

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** Проверяет новые выпуски по избранным плейлистам и шлёт пуш. */
class EpisodesWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val sp = Metr.prefs(applicationContext)
        val fav = JSONArray(sp.getString("fav", "[]"))
        val seen = JSONObject(sp.getString("fav_last", "{}")!!)
        for (i in 0 until fav.length()) {
            val it = fav.getJSONObject(i)
            if (it.optString("type") != "pl") continue
            val plId = it.getString("id")
            // Any request or parse failure skips only this playlist, so its stored key stays
            // unchanged until a later run succeeds.
            val j = runCatching {
                JSONObject(Metr.get("https://api.example/vk/videos.php?pl=" + URLEncoder.encode(plId, "UTF-8") + "&page=0&per=5"))
            }.getOrNull() ?: continue
            val rs = j.optJSONArray("videos") ?: continue
            if (rs.length() == 0) continue
            val last = rs.getJSONObject(0)
            val uid = "" + last.optLong("owner_id") + "_" + last.optLong("id")
            val prev = seen.optString(plId, "")
            // An empty previous key means the playlist is seen for the first time, so it is only
            // recorded and no notification is sent; "n_ep" defaults to on.
            if (prev.isNotEmpty() && prev != uid && sp.getBoolean("n_ep", true)) {
                Metr.notify(applicationContext, Metr.CH_EP, uid.hashCode(), "Новый выпуск: " + it.optString("t"),
                    last.optString("title"), "video")
            }
            seen.put(plId, uid)
        }
        sp.edit().putString("fav_last", seen.toString()).apply()
        Result.success()
    }
}
