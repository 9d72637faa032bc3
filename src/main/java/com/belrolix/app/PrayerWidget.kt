/*
 * Runs a home-screen widget that shows the current prayer period, the next prayer with its time, a
 * live countdown and a coloured priority bar. Day records are read from Flutter shared preferences
 * JSON into `prayers` on first need, and updateWidget builds a timeline from one day's last third
 * through the next day's last third. onUpdate redraws every given widget, sets a 30-second wake-up
 * alarm that broadcasts ACTION_APPWIDGET_UPDATE back to this class, and re-runs itself one second
 * later on a shared single-thread executor. The companion's scheduledTask is the shared handle
 * that onUpdate and onDisabled cancel.
 */
package com.belrolix.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.prayer.Day
import app.prayer.Prayer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PrayerWidget : AppWidgetProvider() {
    /**
     * Filled the first time onUpdate needs it and reused by the one-second loop, which calls
     * onUpdate on the same instance; a null or empty list makes updateWidget show no_data and
     * makes the next onUpdate read preferences again.
     */
    private var prayers: List<Day>? = null

    /**
     * Ids of every placed instance of this provider, used both to decide whether an alarm is worth
     * setting and as the broadcast's ids extra.
     */
    private fun getWidgetIds(context: Context): IntArray {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, PrayerWidget::class.java))
    }

    private fun getAlarmManager(context: Context): AlarmManager {
        return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * The request code is the same on every call, so creating and cancelling refer to the same
     * PendingIntent slot; FLAG_CANCEL_CURRENT makes each call build a fresh one carrying the
     * current widget ids.
     */
    private fun createUpdateIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            PrayerWidget::class.java.name.hashCode(),
            Intent(context, PrayerWidget::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds(context)),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * AlarmManager.set is one-shot, so the chain only continues because each alarm-driven onUpdate
     * calls this again; with no widgets placed nothing is scheduled and the chain ends.
     */
    private fun scheduleNextUpdate(context: Context) {
        if (getWidgetIds(context).isNotEmpty()) {
            val next = ZonedDateTime.now().plus(updateDelay)

            getAlarmManager(context).set(
                AlarmManager.RTC_WAKEUP,
                next.toInstant().toEpochMilli(),
                createUpdateIntent(context)
            )
        }
    }

    /**
     * Stops both update paths, the 30-second alarm and the one-second executor loop, once the last
     * widget is gone.
     */
    private fun cancelAlarm(context: Context) {
        getAlarmManager(context).cancel(createUpdateIntent(context))

        scheduledTask?.cancel(true)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Cancelling the pending one-second task before scheduling a new one at the end keeps a
        // single loop, whether this call came from the system, the alarm or the loop itself.
        scheduledTask?.cancel(true)

        if (prayers.isNullOrEmpty()) {
            // The Flutter shared_preferences plugin keeps its values in this file with a
            // "flutter." key prefix; a missing key falls back to "[]", which decodes to an empty
            // list, so the widget shows no data and retries on the next tick.
            val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val prayersJson = sharedPreferences.getString("flutter.ALL_PRAYERS", "[]") ?: "[]"
            prayers = Json.decodeFromString(ListSerializer(Day.serializer()), prayersJson)
        }

        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }

        // Reschedule to keep it updated
        scheduleNextUpdate(context)

        // Re-runs onUpdate every second so the seconds countdown advances. The previous task is
        // cancelled at the start of onUpdate, so one chain runs at a time, whichever instance started it.
        scheduledTask = executor.schedule({
            onUpdate(context, appWidgetManager, appWidgetIds)
        }, 1, TimeUnit.SECONDS)
    }

    override fun onDisabled(context: Context) {
        cancelAlarm(context)
    }

    /**
     * Rescheduling after a removal gives the alarm an ids extra without the deleted widgets; if
     * none remain, no alarm is set.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        scheduleNextUpdate(context)
    }

    /**
     * Builds the views for one widget: a tap opens MainActivity, then either no_data is shown or
     * the full prayer state is filled in.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.prayer_widget)
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
        )
        if (!prayers.isNullOrEmpty()) {
            var today = LocalDate.now()
            var nextDay = LocalDate.now().plusDays(1)
            // Stored dates are matched by day and month only, because each parsed date takes the
            // year of the day being looked for; for example, "05-03-2020" matches 5 March of this
            // year. When several entries match, the first one wins.
            var todayData = prayers!!.firstOrNull { today == LocalDate.parse(it.date, dateFormat).withYear(today.year) }
            // Using nextDay's own year lets 1 January match when today is 31 December.
            var nextData = prayers!!.firstOrNull { nextDay == LocalDate.parse(it.date, dateFormat).withYear(nextDay.year) }

            // Before today's last third the night still belongs to the previous day
            if (todayData != null) {
                // Example: at 02:00, with today's last third at 03:30, the window shifts back one
                // day. Yesterday's Isha becomes the current period and today's Tahajud becomes the
                // next one. If yesterday has no entry, todayData becomes null and no_data is
                // shown.
                if (LocalDateTime.now() < LocalDateTime.parse("${todayData.date} ${todayData.lastThird}", dateTimeFormat).withYear(today.year)) {
                    val prevDay = today.minusDays(1)
                    val prevData = prayers!!.firstOrNull { prevDay == LocalDate.parse(it.date, dateFormat).withYear(prevDay.year) }
                    nextData = todayData
                    todayData = prevData
                    nextDay = today
                    today = prevDay
                }
            }
            // Both days are required because the final timeline entry is the following day's last
            // third.
            if (todayData != null && nextData != null) {
                views.setViewVisibility(R.id.no_data, View.GONE)
                // data is present
                val prayersOfDay = listOf(
                    Prayer(
                        "Tahajud",
                        LocalDateTime.parse("${todayData.date} ${todayData.lastThird}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_tahajjud,
                        R.drawable.strip_bg_tahajjud
                    ),
                    Prayer(
                        "Fajr",
                        LocalDateTime.parse("${todayData.date} ${todayData.fajr}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_fajr,
                        R.drawable.strip_bg_fajr
                    ),
                    Prayer(
                        "Sunrise",
                        LocalDateTime.parse("${todayData.date} ${todayData.sunrise}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_sunrise,
                        R.drawable.strip_bg_sunrise
                    ),
                    Prayer(
                        "Duha",
                        LocalDateTime.parse("${todayData.date} ${todayData.duha}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_duha,
                        R.drawable.strip_bg_duha
                    ),
                    Prayer(
                        "Dhuhr",
                        LocalDateTime.parse("${todayData.date} ${todayData.dhuhr}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_duhur,
                        R.drawable.strip_bg_duhur
                    ),
                    Prayer(
                        "Asr",
                        LocalDateTime.parse("${todayData.date} ${todayData.asr}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_asr,
                        R.drawable.strip_bg_asr
                    ),
                    Prayer(
                        "Maghrib",
                        LocalDateTime.parse("${todayData.date} ${todayData.maghrib}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_maghrib,
                        R.drawable.strip_bg_maghrib
                    ),
                    Prayer(
                        "Isha",
                        LocalDateTime.parse("${todayData.date} ${todayData.isha}", dateTimeFormat).withYear(today.year),
                        R.drawable.bg_isha,
                        R.drawable.strip_bg_isha
                    ),
                    Prayer(
                        "Tahajud",
                        LocalDateTime.parse("${nextData.date} ${nextData.lastThird}", dateTimeFormat).withYear(nextDay.year),
                        R.drawable.bg_tahajjud,
                        R.drawable.strip_bg_tahajjud
                    )
                )

                // With times in ascending order, the window chosen above puts now between the
                // first and last entries, so findLast finds a prayer and the index plus one stays
                // inside the list.
                val currentPrayer = prayersOfDay.findLast { it.time <= LocalDateTime.now() }
                val nextPrayer = prayersOfDay[prayersOfDay.indexOf(currentPrayer) + 1]

                // seconds left until the next prayer
                val diff = Duration.between(LocalDateTime.now(), nextPrayer.time).seconds.toInt()
                // Example: 3725 seconds gives 1 hour, a remainder of 125, then 2 minutes and 5
                // seconds, shown as "1h 2m 5s"; the hour part is dropped when it is zero.
                var hour = diff / 60 / 60
                val remainder = diff - hour * 60 * 60
                var minute = remainder / 60
                var seconds = remainder - minute * 60

                views.setTextViewText(R.id.prayer_name, currentPrayer?.name)

                views.setTextViewText(R.id.next_prayer_name, nextPrayer.name)

                // The 12-hour pattern yields text such as "05:30 PM", which is lowercased.
                views.setTextViewText(R.id.next_prayer_time, nextPrayer.time.format(timeFormat).lowercase())

                views.setTextViewText(R.id.timer, "${if (hour > 0) "${hour}h " else ""}${minute}m ${seconds}s")

                views.setImageViewResource(R.id.current_prayer_bg, currentPrayer!!.backgroundResId)

                views.setImageViewResource(R.id.next_prayer_bg, nextPrayer.stripResId)

                // Text colour follows the current background: black over Sunrise, Duha and Dhuhr,
                // white over the others.
                if (arrayOf("Sunrise", "Duha", "Dhuhr").contains(currentPrayer.name)) {
                    views.setTextColor(R.id.prayer_name, Color.BLACK)
                    views.setTextColor(R.id.timer, Color.BLACK)
                } else {
                    views.setTextColor(R.id.prayer_name, Color.WHITE)
                    views.setTextColor(R.id.timer, Color.WHITE)
                }

                if (arrayOf("Fajr", "Isha", "Tahajud").contains(nextPrayer.name)) {
                    views.setTextColor(R.id.next_prayer_name, Color.WHITE)
                    views.setTextColor(R.id.next_prayer_time, Color.WHITE)
                } else {
                    views.setTextColor(R.id.next_prayer_name, Color.BLACK)
                    views.setTextColor(R.id.next_prayer_time, Color.BLACK)
                }

                // Prayer priority widget
                if (arrayOf("Sunrise", "Duha", "Tahajud").contains(currentPrayer.name)) {
                    // No priority bar is shown while Sunrise, Duha or Tahajud is current.
                    views.setViewVisibility(R.id.priority_bar, View.GONE)
                } else {
                    views.setViewVisibility(R.id.priority_bar, View.VISIBLE)

                    // By default the first 20 minutes of a period are green and the last 20
                    // minutes are red.
                    var preferred = 1200 // seconds

                    var secondaryPreferred = 1200

                    if (currentPrayer.name == "Isha") {
                        // For Isha, green lasts from Isha until the first third of the night
                        // (19:00 to 21:40 gives 9600 s). Red runs from the next day's midnight
                        // until the next prayer.
                        secondaryPreferred = Duration.between(
                            LocalDateTime.parse("${todayData.date} ${todayData.isha}", dateTimeFormat).withYear(today.year),
                            LocalDateTime.parse("${todayData.date} ${todayData.firstThird}", dateTimeFormat).withYear(today.year)
                        ).seconds.toInt()
                        preferred = Duration.between(
                            LocalDateTime.parse("${nextData.date} ${nextData.midnight}", dateTimeFormat).withYear(nextDay.year),
                            nextPrayer.time
                        ).seconds.toInt()
                    }

                    // Example: Asr at 15:30 and Maghrib at 18:10 give a prayerDiff of 9600; with
                    // diff at 600 seconds left, elapsed is 9000.
                    val prayerDiff = Duration.between(currentPrayer.time, nextPrayer.time).seconds.toInt() // duration between current prayer time and next prayer time
                    val elapsed = prayerDiff - diff

                    // Green at the start of the prayer period, red near its end, yellow in between
                    if (elapsed <= secondaryPreferred) {
                        // In the green phase the timer counts down to the end of the green window,
                        // and the progress bar fills from 0 up to secondaryPreferred.
                        var left = secondaryPreferred - elapsed
                        hour = left / 60 / 60
                        left -= hour * 60 * 60
                        minute = left / 60
                        seconds = left - minute * 60
                        views.setTextViewText(R.id.priority_timer, "${if (hour > 0) String.format("%02d", hour) + ":" else ""}${String.format("%02d", minute)}:${String.format("%02d", seconds)}")
                        views.setViewVisibility(R.id.priority_bar_green, View.VISIBLE)
                        views.setViewVisibility(R.id.priority_bar_yellow, View.GONE)
                        views.setViewVisibility(R.id.priority_bar_red, View.GONE)
                        views.setProgressBar(R.id.green_progress, secondaryPreferred, elapsed, false)
                    } else {
                        // With 9600 s total and both windows at 1200, green covers 0–1200, yellow
                        // covers 1200–8400 and red covers 8400–9600. The yellow bar then has a
                        // maximum of 7200 and a value of elapsed minus 1200.
                        val yellowEnd = prayerDiff - preferred
                        if (elapsed <= yellowEnd) {
                            var left = yellowEnd - elapsed
                            hour = left / 60 / 60
                            left -= hour * 60 * 60
                            minute = left / 60
                            seconds = left - minute * 60
                            views.setViewVisibility(R.id.priority_bar_green, View.GONE)
                            views.setViewVisibility(R.id.priority_bar_yellow, View.VISIBLE)
                            views.setViewVisibility(R.id.priority_bar_red, View.GONE)
                            views.setProgressBar(R.id.yellow_progress, prayerDiff - secondaryPreferred - preferred, elapsed - secondaryPreferred, false)
                        } else {
                            // In red, hour, minute and seconds keep the main countdown values, so
                            // the priority timer shows the time left until the next prayer. The
                            // bar shows preferred minus diff; with 600 s left out of 1200, that is
                            // half full.
                            views.setViewVisibility(R.id.priority_bar_green, View.GONE)
                            views.setViewVisibility(R.id.priority_bar_yellow, View.GONE)
                            views.setViewVisibility(R.id.priority_bar_red, View.VISIBLE)
                            views.setProgressBar(R.id.red_progress, preferred, preferred - diff, false)
                        }
                    }

                    // Each part is padded to two digits and the hour is shown only when it is
                    // nonzero, for example "01:02:05" or "02:05".
                    views.setTextViewText(R.id.priority_timer, "${if (hour > 0) String.format("%02d", hour) + ":" else ""}${String.format("%02d", minute)}:${String.format("%02d", seconds)}")

                    // Update layout of priority timer depending on hour digit
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // setViewLayoutWidth exists only from API 31; on older devices the timer
                        // keeps the width set in its layout. The two widths fit the eight- and
                        // five-character forms of the text.
                        val calculatedWidth =
                            if (hour > 0) {
                                74.53F
                            } else {
                                58.53F
                            }
                        views.setViewLayoutWidth(R.id.priority_timer, calculatedWidth, TypedValue.COMPLEX_UNIT_DIP)
                    }
                }
            } else {
                // Reached when today's or the following day's entry is missing after the matching
                // above.
                views.setViewVisibility(R.id.no_data, View.VISIBLE)
            }
        } else {
            // Reached when the cached list is null or empty.
            views.setViewVisibility(R.id.no_data, View.VISIBLE)
        }

        // Replaces whatever this widget showed before with the views built above.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    companion object {
        /**
         * Kept in the companion because each broadcast may reach a different provider instance,
         * and the next onUpdate must still be able to cancel the loop started by an earlier one.
         */
        private var scheduledTask: ScheduledFuture<*>? = null
        /**
         * One thread runs the one-second loop for every instance.
         */
        private val executor = Executors.newSingleThreadScheduledExecutor()
        /**
         * Time between the wake-up alarms, which restart the loop if the one-second chain has
         * stopped.
         */
        private val updateDelay = Duration.ofSeconds(30)
        /**
         * Stored dates are day-month-year, and stored times use the 24-hour HH:mm form, as the
         * combined pattern below expects.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        private val dateTimeFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
        private val timeFormat = DateTimeFormatter.ofPattern("hh:mm a")
    }
}
