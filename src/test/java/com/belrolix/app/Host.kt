/*
 * Keeps no state of its own: every property reads Robolectric's current application and its
 * shadows on each access, so each test sees its own widgets, alarms and preferences. Removing and
 * disabling both end in deliver, which hands a broadcast to its provider as the system would.
 */
package com.belrolix.app

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.util.ReflectionHelpers

/**
 * What the launcher and the app's Flutter side do for the widgets, in Robolectric: the store the
 * widgets read, placing and removing widgets, and handing intents to the providers as the system
 * does. HomeScreen and the tests share it.
 */
object Host {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    val alarms: List<ScheduledAlarm>
        get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /** Stores the days as the Flutter side does. */
    fun store(json: String) {
        // commit writes before returning, so a widget reading straight afterwards sees the days;
        // each call replaces the whole stored list.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.ALL_PRAYERS", json).commit()
    }

    /** Hands the intent to a new instance of the receiver it names, as the system does. */
    fun deliver(intent: Intent) {
        // The receiver needs a public no-argument constructor, and every delivery gets a new
        // instance, so nothing kept in an instance's fields carries from one broadcast to the
        // next.
        val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance()
        (receiver as BroadcastReceiver).onReceive(context, intent)
    }

    /** Taps the widget, and returns the class of the activity that it starts. */
    fun tap(view: View): String? {
        // widget_root must be in the widget's layout or !! throws; nextStartedActivity takes the
        // intent off the shadow's list, so each call reports only activities started since the
        // last.
        view.findViewById<View>(R.id.widget_root)!!.performClick()
        return shadowOf(context as Application).nextStartedActivity?.component?.className
    }

    fun intentOf(alarm: ScheduledAlarm): Intent = shadowOf(alarm.operation).savedIntent

    /** Takes the widget off the home screen, then tells its provider. */
    fun remove(provider: Class<out AppWidgetProvider>, id: Int) {
        // Drops the widget from the shadow's private widgetInfos map first, so the shadow no
        // longer holds it when its provider hears of the deletion.
        ReflectionHelpers.getField<MutableMap<Int, Any>>(widgets, "widgetInfos").remove(id)
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(context, provider))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }

    /** Tells the provider that its last widget is gone. */
    fun disable(provider: Class<out AppWidgetProvider>) {
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(context, provider)))
    }
}
