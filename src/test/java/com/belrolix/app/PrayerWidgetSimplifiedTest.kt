/*
 * Checks the simplified widget at pinned local times against days from Widgets.json, where each
 * day's minutes mark its offset and today's times end in 1. The clock decides which day's times
 * are shown, no_data covers missing days, a tap opens MainActivity, and one RTC alarm plus a loop
 * keep every widget fresh until onDisabled.
 */
package com.belrolix.app

import android.app.AlarmManager
import android.os.Looper
import android.widget.TextView
import com.belrolix.app.Widgets.shown
import com.belrolix.app.Widgets.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetSimplifiedTest {
    private val times = listOf(
        R.id.fajr_time, R.id.sunrise_time, R.id.duha_time, R.id.dhuhr_time,
        R.id.asr_time, R.id.maghrib_time, R.id.isha_time, R.id.tahajjud_time
    )

    /**
     * Disabling stops any alarm and loop a case left running, and restoreClock undoes pinClock, so
     * cases do not leak into each other.
     */
    @After
    fun stop() {
        Host.disable(PrayerWidgetSimplified::class.java)
        Widgets.restoreClock()
    }

    private fun place(time: String, days: IntArray? = intArrayOf(-1, 0, 1)) =
        Widgets.place(PrayerWidgetSimplified::class.java, R.layout.prayer_widget_simplified, time, days)

    @Test
    fun showsTheDaysTimes() {
        var view = place("12:10")
        assertTrue(!view.shown(R.id.no_data))
        // At 12:10 today's last third has passed, so today's times, minute 1, are shown; the last
        // row is tomorrow's last third, 02:32.
        assertEquals(
            listOf("04:31 am", "06:01 am", "06:31 am", "12:01 pm", "03:31 pm", "06:01 pm", "07:31 pm", "02:32 am"),
            times.map { view.text(it) }
        )

        // Before today's last third (02:31), yesterday's times, up to today's last third
        view = place("01:00")
        assertEquals(
            listOf("04:30 am", "06:00 am", "06:30 am", "12:00 pm", "03:30 pm", "06:00 pm", "07:30 pm", "02:31 am"),
            times.map { view.text(it) }
        )
    }

    @Test
    fun showsNoDataWithoutTheDaysItNeeds() {
        // Stores nothing, then today alone, then today and tomorrow; each store replaces the list,
        // so at 01:00 yesterday is still missing.
        assertTrue(place("12:10", null).shown(R.id.no_data))
        assertTrue(place("12:10", intArrayOf(0)).shown(R.id.no_data))
        assertTrue(place("01:00", intArrayOf(0, 1)).shown(R.id.no_data))
    }

    @Test
    fun tapOpensTheApp() = assertEquals(MainActivity::class.java.name, Host.tap(place("12:10")))

    @Test
    fun keepsItselfFresh() {
        place("12:10", null)
        // The second widget joins the first under one alarm that carries both ids.
        val second = Host.widgets.createWidgets(PrayerWidgetSimplified::class.java, R.layout.prayer_widget_simplified, 1)[0]
        val ids = Widgets.alarmFor(PrayerWidgetSimplified::class.java, AlarmManager.RTC)
        assertEquals(2, ids.size)

        // Days stored after the widget was placed show within a second
        val view = Host.widgets.getViewFor(second)
        assertTrue(view.shown(R.id.no_data))
        Host.store(Widgets.json(-1, 0, 1))
        val threads = Thread.activeCount()
        // No update broadcast follows the store, so the widget must reread the store by itself
        // within the 1.5 s.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("04:31 am", view.text(R.id.fajr_time))
        // on one thread, however long it runs
        assertEquals(threads, Thread.activeCount())

        Host.remove(PrayerWidgetSimplified::class.java, ids.first { it != second })
        // Removing the other widget leaves the alarm carrying only the second.
        assertEquals(listOf(second), Widgets.alarmFor(PrayerWidgetSimplified::class.java, AlarmManager.RTC))

        // onDisabled cancels the alarm and the loop, in whichever instance the system hands it to
        Host.disable(PrayerWidgetSimplified::class.java)
        assertTrue(Host.alarms.isEmpty())
        // Nothing redraws after onDisabled, so the hand-set text survives the wait.
        view.findViewById<TextView>(R.id.fajr_time)!!.text = "stale"
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("stale", view.text(R.id.fajr_time))
    }
}
