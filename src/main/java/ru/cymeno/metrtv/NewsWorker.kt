/*
 * Background job that downloads an RSS feed, pulls up to 30 link/title pairs, and notifies about
 * at most three links missing from the stored seen-set. It then saves the first item as the
 * widget's top story and merges the fetched links into the seen-set. A failed download returns
 * retry, and nothing else runs.
 */
package ru.cymeno.metrtv

import android.content.Context
import android.text.Html
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewsWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p){
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val prefs = Metr.prefs(applicationContext)
        val xml = try { Metr.get("https://radio-news.example/rss.xml") } catch (e: Throwable) { return@withContext Result.retry() }
        // Each tag body is matched non-greedily with an optional CDATA wrapper stripped; a missing
        // tag gives an empty string, so items without a link are dropped below.
        val items = Regex("<item>([\\s\\S]*?)</item>").findAll(xml).map { m ->
            fun tag(t:String)=Regex("<$t>(?:<!\\[CDATA\\[)?([\\s\\S]*?)(?:]]>)?</$t>").find(m.value)?.groupValues?.get(1)?.trim() ?: ""
            tag("link") to tag("title")
        }.filter{it.first.isNotEmpty()}.take(30).toList()

        val seen = prefs.getStringSet("news_seen", null)
        if (seen != null && prefs.getBoolean("n_news", true)) {
            // первый запуск (seen==null) — молча запоминаем, не спамим всей пачкой
            items.filter { it.first !in seen }.take(3).forEach { (l,t) ->
                Metr.notify(applicationContext, Metr.CH_NEWS, l.hashCode(), "МЭТР · Важные новости", Html.fromHtml(t, 0).toString(), "news", l)
            }
        }
        // The top story is rewritten on every successful fetch, including the silent first run,
        // and widgets are redrawn to show it.
        items.firstOrNull()?.let { (l,t) ->
            prefs.edit().putString("news_top_l", l)
                .putString("news_top_t", Html.fromHtml(t, 0).toString())
                .putLong("news_top_at", System.currentTimeMillis()).apply()
            Metr.updateWidgets(applicationContext)
        }
        // Fresh links come first, plus at most 100 earlier entries, so the set holds at most 130
        // links.
        prefs.edit().putStringSet("news_seen", (items.map{it.first} + (seen ?: emptySet()).take(100)).toSet()).apply()
        Result.success()
    }
}
