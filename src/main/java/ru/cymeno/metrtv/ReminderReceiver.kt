/*
 * Handles a fired reminder broadcast by posting a notification that counts down to the start time,
 * then removes the reminder's id from the saved list under "rem".
 */
package ru.cymeno.metrtv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Сработавшее напоминание: уведомление и очистка из списка. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getStringExtra("id") ?: return
        val t = i.getStringExtra("t") ?: "Передача"
        // This is the whole minutes left until "at", cut down by integer division. An item 150000
        // ms ahead gives 2. A missing or past time gives 0 and shows "starting now".
        val min = ((i.getLongExtra("at", 0) - System.currentTimeMillis()) / 60000).coerceAtLeast(0)
        Metr.notify(
            c, Metr.CH_REM, id.hashCode(), "Скоро на ТВ-Канал: $t",
            if (min > 0) "Начало через $min мин" else "Начинается сейчас", "efir"
        )
        val rem = Metr.reminders(c).apply { remove(id) }
        Metr.prefs(c).edit().putString("rem", rem.toString()).apply()
    }
}
