/*
 * Shared fixtures for the widget tests. place pins the clock before building the days, since
 * json's LocalDate.now() reads the default zone and so dates them from the pinned local day; it
 * then stores them, creates the widget and runs the main looper before returning its view.
 * alarmFor checks the one refresh alarm that all of a provider's widgets share.
 */
package com.belrolix.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.prayer.Day
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/**
 * What the widget tests share: stored days, a default time zone that puts the local clock where a
 * case needs it (to the minute; the seconds are the real ones), and placing a widget.
 */
object Widgets {
    /**
     * Read when the object is first used, before any pinClock, so it holds the zone the run
     * started with.
     */
    private val original: TimeZone = TimeZone.getDefault()

    fun pinClock(time: String) {
        var minutes = Duration.between(LocalTime.now(ZoneOffset.UTC).withSecond(0).withNano(0), LocalTime.parse(time)).toMinutes()
        // Keeps the offset within 12 hours: at 23:50 UTC, "00:10" gives -1420 minutes, and adding
        // 1440 makes +00:20.
        if (minutes > 720) minutes -= 1440 else if (minutes < -720) minutes += 1440
        // Only whole minutes shift, so local seconds stay the real ones.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes.toInt() * 60)))
    }

    fun restoreClock() = TimeZone.setDefault(original)

    /** Places a widget at the given local time, with the days at these offsets stored (null: none). */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int, time: String, days: IntArray?): View {
        pinClock(time)
        // null leaves whatever an earlier store in the same case put there.
        days?.let { Host.store(json(*it)) }
        val id = Host.widgets.createWidgets(provider, layout, 1)[0]
        shadowOf(Looper.getMainLooper()).idle()
        return Host.widgets.getViewFor(id)
    }

    /** Checks the one alarm set, and returns the widget ids it carries. */
    fun alarmFor(provider: Class<out AppWidgetProvider>, type: Int): List<Int> {
        // single() fails on zero alarms or on several.
        val alarm = Host.alarms.single()
        assertEquals(type, alarm.type)
        // Checked against the real epoch clock, which pinClock does not move, since epoch time
        // ignores the zone.
        assertTrue(alarm.triggerAtMs - Instant.now().toEpochMilli() in 28_000..30_000)
        val intent = Host.intentOf(alarm)
        assertEquals(provider.name, intent.component!!.className)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, intent.action)
        return intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList()
    }

    fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * The days at these offsets from today. Each day's times end in the minute offset + 1, so
     * yesterday's Fajr is 04:30, today's 04:31 and tomorrow's 04:32.
     */
    fun json(vararg offsets: Int): String = Json.encodeToString(ListSerializer(Day.serializer()), offsets.map { offset ->
        val date = LocalDate.now().plusDays(offset.toLong())
        // m is the minute digit, one digit only for offsets -1 to 8; offset -1 gives 0, so
        // yesterday's Isha is "19:30".
        val m = offset + 1
        // weekday and month print as enum names such as TUESDAY and MARCH; date takes the
        // dd-MM-yyyy form of the stored days.
        Day(
            fajr = "04:3$m", sunrise = "06:0$m", duha = "06:3$m", dhuhr = "12:0$m", asr = "15:3$m",
            sunset = "18:0$m", maghrib = "18:0$m", isha = "19:3$m", imsak = "04:2$m", midnight = "00:1$m",
            firstThird = "22:0$m", lastThird = "02:3$m", date = date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
            day = "${date.dayOfMonth}", weekday = "${date.dayOfWeek}", month = "${date.month}", year = "${date.year}",
            yearAbbr = "AD", islamicDate = "", islamicDay = "", islamicWeekday = "", islamicMonth = "",
            islamicYear = "", islamicYearAbbr = "AH"
        )
    })
}
