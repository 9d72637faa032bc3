/*
 * Walks through one session and prints what happens instead of asserting it: stores the days from
 * -Dprayers, places one widget per provider, dumps each widget's views and the scheduled alarms,
 * taps both, waits two seconds to show the timer moving, delivers every alarm's intent, then
 * removes each widget and disables its provider.
 */
package com.belrolix.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant

/**
 * Stands in for the launcher that shows the widgets and for the app's Flutter side that stores the
 * prayer days. Started as `mvn -q test -Dtest=HomeScreen -Dprayers=FILE`; not named like a test,
 * so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    /**
     * Order counts: placed[0] must be PrayerWidget, whose layout holds the timer read further
     * down.
     */
    private val providers = listOf(
        PrayerWidget::class.java to R.layout.prayer_widget,
        PrayerWidgetSimplified::class.java to R.layout.prayer_widget_simplified
    )

    @Test
    fun run() {
        // Without the property nothing is stored and the store stays empty.
        System.getProperty("prayers")?.let { Host.store(File(it).readText()) }
        val placed = providers.map { (provider, layout) -> provider to Host.widgets.createWidgets(provider, layout, 1)[0] }
        // Runs what placement posted to the main looper, so the printed views include it.
        shadowOf(Looper.getMainLooper()).idle()
        placed.forEach { (provider, id) ->
            println("== ${provider.simpleName} (widget $id)")
            printViews(Host.widgets.getViewFor(id))
        }
        printAlarms()

        placed.forEach { (provider, id) ->
            println("tap on ${provider.simpleName}: starts ${Host.tap(Host.widgets.getViewFor(id))}")
        }

        // Sleeps for real, so two seconds of wall-clock time pass; idling afterwards applies
        // whatever was posted to the main looper meanwhile.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        val timer = Host.widgets.getViewFor(placed[0].second).findViewById<TextView>(R.id.timer)!!
        println("two seconds later, timer: ${timer.text}")

        Host.alarms.forEach { alarm ->
            println("the system hands on the alarm for ${Host.intentOf(alarm).component?.shortClassName}")
            // Each alarm's intent goes to a fresh receiver instance, as when the alarm comes due.
            Host.deliver(Host.intentOf(alarm))
        }
        shadowOf(Looper.getMainLooper()).idle()
        printAlarms()

        placed.forEach { (provider, id) ->
            println("removing widget $id of ${provider.simpleName}")
            // Each provider has one widget here, so its removal is followed at once by the disable
            // that comes when a provider's last widget goes.
            Host.remove(provider, id)
            Host.disable(provider)
        }
        printAlarms()
    }

    private fun printViews(view: View) {
        if (view.id != View.NO_ID) {
            val line = StringBuilder("${view.resources.getResourceEntryName(view.id)}: ")
            line.append(if (view.visibility == View.VISIBLE) "visible" else "gone")
            // The colour is masked to RGB, dropping alpha: opaque black prints #000000.
            if (view is TextView) line.append(", text \"${view.text}\", colour #%06x".format(view.currentTextColor and 0xffffff))
            // Names the resource the drawable was made from, or null when there is no drawable or
            // its id is 0.
            if (view is ImageView) line.append(", image ${view.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it != 0 }?.let { view.resources.getResourceEntryName(it) }}")
            if (view is ProgressBar) line.append(", progress ${view.progress} of ${view.max}")
            println(line)
        }
        // Pre-order walk; a view without an id prints nothing, but its children are still visited.
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }

    private fun printAlarms() {
        println("alarms: ${Host.alarms.size}")
        Host.alarms.forEach { alarm ->
            val intent = Host.intentOf(alarm)
            // Whole seconds, truncated; an alarm already past prints a negative count.
            println(
                "  type ${alarm.type}, due in ${(alarm.triggerAtMs - Instant.now().toEpochMilli()) / 1000} s, " +
                    "${intent.component?.shortClassName} ${intent.action}, widgets " +
                    intent.getIntArrayExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList()
            )
        }
    }
}
