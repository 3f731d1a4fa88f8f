/*
 * Widget provider whose every update, whatever ids are given, simply calls Metr.updateWidgets to
 * redraw widgets.
 */
package ru.cymeno.metrtv

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class RadioMerWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) = Metr.updateWidgets(context)
}
