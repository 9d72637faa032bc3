/*
 * Checks the full widget at pinned local times against days from Widgets.json, whose times end in
 * minute 0 for yesterday, 1 for today and 2 for tomorrow. It covers the current and next prayer,
 * countdown text, images and colours, the three-phase priority bar, missing days, the tap, and the
 * RTC_WAKEUP alarm and loop that keep the countdown moving. Seconds are real, so countdowns and
 * progress are checked within ranges.
 */
package com.belrolix.app

import android.app.AlarmManager
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.belrolix.app.Widgets.shown
import com.belrolix.app.Widgets.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetTest {
    @After
    fun stop() {
        Host.disable(PrayerWidget::class.java)
        Widgets.restoreClock()
    }

    private fun place(time: String, days: IntArray? = intArrayOf(-1, 0, 1)) =
        Widgets.place(PrayerWidget::class.java, R.layout.prayer_widget, time, days)

    /**
     * Helpers for what the widget shows: text colour, the resource name an image was made from, a
     * progress bar as max to progress, and which of the green, yellow and red bars is visible.
     */
    private fun View.color(id: Int) = findViewById<TextView>(id)!!.currentTextColor
    private fun View.image(id: Int) = resources.getResourceEntryName(shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId)
    private fun View.progress(id: Int) = findViewById<ProgressBar>(id)!!.let { it.max to it.progress }
    private fun View.phase() = listOf(R.id.priority_bar_green, R.id.priority_bar_yellow, R.id.priority_bar_red).map { shown(it) }

    @Test
    fun showsCurrentAndNextPrayer() {
        var view = place("12:10")
        assertTrue(!view.shown(R.id.no_data))
        assertEquals(listOf("Dhuhr", "Asr", "03:31 pm"), listOf(view.text(R.id.prayer_name), view.text(R.id.next_prayer_name), view.text(R.id.next_prayer_time)))
        // From 12:10 to Asr at 15:31 is 3h 21m less the real seconds; the regex allows for them.
        assertTrue(view.text(R.id.timer), view.text(R.id.timer).matches(Regex("3h (19|20|21)m \\d+s")))
        assertEquals(listOf("bg_duhur", "strip_bg_asr"), listOf(view.image(R.id.current_prayer_bg), view.image(R.id.next_prayer_bg)))
        // Both names are black over the daytime images; at night, below, they turn white.
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(view.color(R.id.prayer_name), view.color(R.id.next_prayer_name)))

        // Less than an hour left: no hour part
        view = place("15:00")
        // 31 minutes less the seconds remain to 15:31, so the hour part is dropped.
        assertTrue(view.text(R.id.timer), view.text(R.id.timer).matches(Regex("(29|30|31)m \\d+s")))

        // Before today's last third (02:31) yesterday's Isha is current, and today's Tahajud next
        view = place("01:00")
        assertEquals(listOf("Isha", "Tahajud", "02:31 am"), listOf(view.text(R.id.prayer_name), view.text(R.id.next_prayer_name), view.text(R.id.next_prayer_time)))
        assertEquals(listOf("bg_isha", "strip_bg_tahajjud"), listOf(view.image(R.id.current_prayer_bg), view.image(R.id.next_prayer_bg)))
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(view.color(R.id.prayer_name), view.color(R.id.next_prayer_name)))
    }

    @Test
    fun priorityBarFollowsThePrayerPeriod() {
        assertTrue(!place("06:10").shown(R.id.priority_bar)) // Sunrise

        // Dhuhr 12:01 to Asr 15:31: green for 20 minutes, red for the last 20, yellow between
        var view = place("12:10")
        // Dhuhr lasts 12600 s and green is its first 1200 s, 12:01 to 12:21; at 12:10 540 s plus
        // the seconds have elapsed, so progress counts seconds spent in the phase and the timer
        // shows what is left of it, about 11 minutes.
        assertEquals(listOf(true, false, false), view.phase())
        assertEquals(1200, view.progress(R.id.green_progress).first)
        assertTrue(view.progress(R.id.green_progress).second in 540..660)
        assertTrue(view.text(R.id.priority_timer).matches(Regex("(09|10|11):\\d\\d")))

        view = place("15:00")
        assertEquals(listOf(false, true, false), view.phase())
        // Yellow is 12600 minus 1200 twice, 10200 s; at 15:00, 2h 39m after 12:21, progress is
        // 9540 plus the seconds, and about 11 minutes remain to 15:11.
        assertEquals(10200, view.progress(R.id.yellow_progress).first)
        assertTrue(view.progress(R.id.yellow_progress).second in 9540..9660)
        assertTrue(view.text(R.id.priority_timer).matches(Regex("(09|10|11):\\d\\d")))

        view = place("15:25")
        assertEquals(listOf(false, false, true), view.phase())
        // Red runs 15:11 to 15:31; at 15:25, 840 s plus the seconds have passed and about 6
        // minutes are left.
        assertEquals(1200, view.progress(R.id.red_progress).first)
        assertTrue(view.progress(R.id.red_progress).second in 840..960)
        assertTrue(view.text(R.id.priority_timer).matches(Regex("0[456]:\\d\\d")))

        // Isha 19:31: green until the first third (22:01), red from the next day's midnight (00:12)
        // to its Tahajud (02:32)
        view = place("23:00")
        assertEquals(listOf(false, true, false), view.phase())
        // 19:31 to the next day's 02:32 is 25260 s; green's 9000 s to 22:01 and red's 8400 s from
        // 00:12 leave 7860 s of yellow, 59 minutes of it gone at 23:00.
        assertEquals(25260 - 9000 - 8400, view.progress(R.id.yellow_progress).first)
        assertTrue(view.progress(R.id.yellow_progress).second in 3540..3660)
        // With over an hour left to 00:12, the timer gains an hours field, as in 01:11:ss.
        assertTrue(view.text(R.id.priority_timer).matches(Regex("01:\\d\\d:\\d\\d")))
    }

    @Test
    fun showsNoDataWithoutTheDaysItNeeds() {
        assertTrue(place("12:10", null).shown(R.id.no_data))
        assertTrue(place("12:10", intArrayOf(0)).shown(R.id.no_data))
        // Same rules as the simplified widget: today alone lacks tomorrow at 12:10, and at 01:00
        // yesterday is missing.
        assertTrue(place("01:00", intArrayOf(0, 1)).shown(R.id.no_data))
    }

    @Test
    fun tapOpensTheApp() = assertEquals(MainActivity::class.java.name, Host.tap(place("12:10")))

    @Test
    fun keepsItselfFresh() {
        place("12:10")
        val second = Host.widgets.createWidgets(PrayerWidget::class.java, R.layout.prayer_widget, 1)[0]
        // This widget's alarm is RTC_WAKEUP, where the simplified one uses RTC.
        val ids = Widgets.alarmFor(PrayerWidget::class.java, AlarmManager.RTC_WAKEUP)
        assertEquals(2, ids.size)

        // The countdown advances by itself
        val timer = Host.widgets.getViewFor(second).findViewById<TextView>(R.id.timer)!!
        val shown = timer.text.toString()
        val threads = Thread.activeCount()
        Thread.sleep(2200)
        // No looper idle here: the text changes while the test only sleeps.
        assertNotEquals(shown, timer.text.toString())
        // on one thread, however long it runs
        assertEquals(threads, Thread.activeCount())

        Host.remove(PrayerWidget::class.java, ids.first { it != second })
        assertEquals(listOf(second), Widgets.alarmFor(PrayerWidget::class.java, AlarmManager.RTC_WAKEUP))

        // onDisabled cancels the alarm and the loop, in whichever instance the system hands it to
        Host.disable(PrayerWidget::class.java)
        assertTrue(Host.alarms.isEmpty())
        val stopped = timer.text.toString()
        Thread.sleep(1500)
        assertEquals(stopped, timer.text.toString())
    }
}
