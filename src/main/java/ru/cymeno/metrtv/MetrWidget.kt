package ru.cymeno.metrtv

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Провайдер виджета: при обновлении перерисовывает все виджеты. */
class MetrWidget : AppWidgetProvider() {
    /**
     * The given ids are ignored; every placed widget is redrawn.
     */
    override fun onUpdate(c: Context, am: AppWidgetManager, ids: IntArray) = Metr.updateWidgets(c)
}
