/*
 * Records uncaught exceptions in a separate preferences file, "metr_stats", and builds a short
 * JSON description of the device. installCrashHandler wraps the existing default handler. On a
 * crash, Handler appends an entry to the "crash" array with a synchronous write and then passes
 * the exception to the previous handler. On a later launch, pendingCrash returns the stored array
 * text once and clears it. deviceInfo reads only system state.
 */
package ru.cymeno.metrtv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Сведения об устройстве и сохранение крашей до следующего запуска. */
object MetrStats {

    private const val PREF = "metr_stats"

    /** Ключ массива сохранённых крашей в prefs. */
    private const val KEY_CRASH = "crash"

    /** Поставить глобальный обработчик необработанных исключений (один раз). */
    fun installCrashHandler(ctx: Context) {
        // Holding the application context keeps the handler from pinning whatever Activity was
        // passed in.
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Makes repeated calls no-ops while the current default handler is still this object's
        // Handler, so handlers are not chained twice.
        if (prev is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, prev))
    }

    /**
     * Забрать сохранённые краши и очистить очередь. Пустая строка, если
     * очередь пуста.
     */
    fun pendingCrash(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Once read, the value is removed, so a caller that fails to deliver the string loses
        // those crashes.
        val v = prefs.getString(KEY_CRASH, null) ?: return ""
        prefs.edit().remove(KEY_CRASH).apply()
        return v // JSON-массив объектов msg+stack
    }

    /**
     * Записывает краш в prefs (не больше пяти штук) и передаёт исключение
     * предыдущему обработчику.
     */
    private class Handler(
        val app: Context,
        val prev: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                // A corrupted stored value is replaced by an empty array, so the current crash is
                // still recorded.
                val arr = try {
                    JSONArray(prefs.getString(KEY_CRASH, "[]"))
                } catch (e: Throwable) {
                    JSONArray()
                }
                // After five stored entries, later crashes are not recorded until pendingCrash
                // clears the queue. The message is cut to 300 characters and the stack trace to
                // 1000.
                if (arr.length() < 5) arr.put(
                    JSONObject()
                        .put("msg", (e.javaClass.simpleName + ": " + (e.message ?: "")).take(300))
                        .put("stack", "thread=" + t.name + " v=" + BuildConfig.VERSION_NAME + "\n" + e.stackTraceToString().take(1000))
                )
                // commit() writes synchronously, because the process usually dies right after this
                // handler returns.
                prefs.edit().putString(KEY_CRASH, arr.toString()).commit()
            } catch (_: Throwable) {
            }
            // Called outside the try, so the previous handler runs even if saving failed; a null
            // prev ends handling here.
            prev?.uncaughtException(t, e)
        }
    }

    /** Тип сети одним словом: wifi | cellular | ethernet | offline | other | unknown. */
    fun deviceInfo(ctx: Context): String {
        val net = try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // With no active network, getNetworkCapabilities(null) returns null, which is reported
            // as "offline".
            val nw = cm?.getNetworkCapabilities(cm.activeNetwork)
            when {
                nw == null -> "offline"
                // Wi-Fi is tested first, so a network with several transports is reported as
                // "wifi".
                nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                nw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                nw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: Throwable) { "unknown" }
        val model = Build.MODEL
        val man = Build.MANUFACTURER
        // Example: maker "acme" and model "X1" give "acme X1", then "Acme X1"; a model already
        // starting with the maker name is kept as is.
        val m = if (model.startsWith(man, ignoreCase = true)) model else "$man $model"
        return JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
            .put("model", m.replaceFirstChar { it.titlecase(Locale.ROOT) }.take(60))
            .put("os", "Android " + Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("net", net)
            .toString()
    }
}
