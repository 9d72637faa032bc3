/*
 * Draws a home-screen widget that lists one day's prayer times, read from a JSON list of Day
 * records stored in shared preferences under a Flutter key. Each onUpdate loads that list once per
 * instance and redraws every given widget id through updateWidget. It then sets a 30-second RTC
 * alarm that broadcasts a fresh update, and queues itself on a shared single-thread executor to
 * run again one second later. The static refreshTask links these passes: each pass cancels the
 * pending re-run before it queues its own, and onDisabled cancels both the alarm and the re-run.
 * Views may be built on the executor's thread, but they are only pushed from the main looper.
 */
package com.belrolix.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import app.prayer.Day
import app.prayer.Prayer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The one-second re-run captures this instance, so its cached prayers live on across re-runs. Each
 * alarm broadcast, by contrast, reaches a fresh instance that reads the preferences again.
 */
class PrayerWidgetSimplified : AppWidgetProvider() {

    /**
     * A null or empty value means the schedule is read again from preferences on the next
     * onUpdate. Once a non-empty list is loaded, this instance never reloads it.
     */
    private var prayers: List<Day>? = null

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Drop any pending one-second re-run, whichever instance scheduled it, before scheduling a
        // new one, so repeated calls do not stack timers.
        refreshTask?.cancel(true)

        // When the key is missing or holds null, "[]" is decoded, and the resulting empty list
        // shows no_data. A string that is not a valid JSON list of Day throws here, before any
        // widget is drawn or any timer is set.
        if (prayers.isNullOrEmpty()) {
            prayers = (context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.ALL_PRAYERS", "[]") ?: "[]")
                .let { Json.decodeFromString<List<Day>>(it) }
        }

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)

        }

        scheduleAlarm(context)

        // Refresh the widgets again in one second
        refreshTask = executor.schedule({
            // Runs on the executor's thread with the same manager and id array. Widgets added
            // after this chain started are only picked up when a new broadcast, such as the alarm,
            // starts a fresh chain.
            onUpdate(context, appWidgetManager, appWidgetIds)
        }, 1, TimeUnit.SECONDS)
    }

    private fun getWidgetIds(context: Context): IntArray {
        val manager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, PrayerWidgetSimplified::class.java)
        return manager.getAppWidgetIds(componentName)

    }

    /**
     * Runs when the last widget of this provider is removed, and stops both the alarm and the
     * one-second chain.
     */
    override fun onDisabled(context: Context) = cancelUpdates(context)

    /**
     * The alarm is rebuilt so that its intent carries the reduced id list. scheduleAlarm sets
     * nothing if no ids remain.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) = scheduleAlarm(context)

    private fun cancelUpdates(context: Context) {
        // cancel matches alarms by request code and intent identity, not by extras, so a freshly
        // built PendingIntent finds the one set earlier.
        getAlarmManager(context).cancel(createUpdatePendingIntent(context))
        refreshTask?.cancel(true)
    }

    private fun getAlarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun createUpdatePendingIntent(context: Context): PendingIntent {
        val ids = getWidgetIds(context)

        val intent = Intent(context, PrayerWidgetSimplified::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

        // A fixed request code (the class name's hash) with one action and component makes each
        // call target the same PendingIntent. FLAG_CANCEL_CURRENT drops the earlier one so that
        // the new extras, the current id list, take effect.
        return PendingIntent.getBroadcast(
            context, PrayerWidgetSimplified::class.java.name.hashCode(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun scheduleAlarm(context: Context) {
        // No alarm is set when no widgets exist.
        if (getWidgetIds(context).isNotEmpty()) {
            // For example, a call at 10:00:00 sets the alarm for 10:00:30. The same PendingIntent
            // replaces any alarm still pending.
            ZonedDateTime.now().plus(refreshInterval).let {
                // RTC does not wake the device; the alarm fires when the device is next awake.
                getAlarmManager(context).set(AlarmManager.RTC, it.toInstant().toEpochMilli(),
                    createUpdatePendingIntent(context))
            }
        }
    }


    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        // Built fresh on every call, so no text or visibility carries over from an earlier pass.
        val views = RemoteViews(context.packageName, R.layout.prayer_widget_simplified)

        // A tap anywhere on the widget root opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

        prayers?.let { all ->
            if (all.isNotEmpty()) {
                var today = LocalDate.now()
                var tomorrow = LocalDate.now().plusDays(1)

                // Stored dates are matched by day and month only, because withYear puts them in
                // the current year. In a non-leap year, withYear turns 29-02 into 28 February, so
                // two entries can match, and firstOrNull keeps whichever comes first in the list.
                var todayData = all.firstOrNull { today == (LocalDate.parse(it.date, dateFormatter).withYear(today.year))}
                // Uses tomorrow's own year, so on 31 December the 01-01 entry is matched in the
                // next year.
                var tomorrowData = all.firstOrNull { tomorrow == (LocalDate.parse(it.date, dateFormatter).withYear(tomorrow.year))}

                // Before today's last third of the night, the previous day's schedule is still current
                if (todayData != null && LocalDateTime.now() < (LocalDateTime.parse(
                        "${todayData.date} ${todayData.lastThird}",
                        dateTimeFormatter
                    ).withYear(today.year))) {
                    // Example: at 02:00 with today's last third at 03:10, the widget shows
                    // yesterday's times and ends with today's 03:10 Tahajud.
                    tomorrow = today
                    tomorrowData = todayData

                    today = tomorrow.minusDays(1)

                    // If yesterday has no entry, todayData becomes null and the widget falls
                    // through to no_data.
                    todayData = all.firstOrNull { today == (LocalDate.parse(it.date, dateFormatter).withYear(today.year))}
                }


                // Both days are needed, because the last row comes from the following day's
                // record.
                if (todayData != null && tomorrowData != null) {
                    views.setViewVisibility(R.id.no_data, View.GONE)

                    // Nine entries in a fixed order: index 0 is the shown day's last third,
                    // indices 1 to 7 run from Fajr to Isha, and index 8 is the next day's last
                    // third. The text views below read them by index, so reordering this list
                    // changes which time each view shows. Every stored time must be 24-hour
                    // "HH:mm", or parsing throws.
                    val prayersOfDay = listOf(
                        Prayer(
                            name = "Tahajud",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.lastThird}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_tahajjud,
                            stripResId = R.drawable.strip_bg_tahajjud
                        ),
                        Prayer(
                            name = "Fajr",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.fajr}",
                                dateTimeFormatter
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_fajr,
                            stripResId = R.drawable.strip_bg_fajr
                        ),
                        Prayer(
                            name = "Sunrise",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.sunrise}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_sunrise,
                            stripResId = R.drawable.strip_bg_sunrise
                        ),
                        Prayer(
                            name = "Duha",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.duha}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_duha,
                            stripResId = R.drawable.strip_bg_duha
                        ),
                        Prayer(
                            name = "Dhuhr",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.dhuhr}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_duhur,
                            stripResId = R.drawable.strip_bg_duhur
                        ),
                        Prayer(
                            name = "Asr",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.asr}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_asr,
                            stripResId = R.drawable.strip_bg_asr
                        ),
                        Prayer(
                            name = "Maghrib",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.maghrib}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_maghrib,
                            stripResId = R.drawable.strip_bg_maghrib
                        ),
                        Prayer(
                            name = "Isha",
                            time = LocalDateTime.parse(
                                "${todayData.date} ${todayData.isha}",
                                dateTimeFormatter,
                            ).withYear(today.year),
                            backgroundResId = R.drawable.bg_isha,
                            stripResId = R.drawable.strip_bg_isha
                        ),
                        Prayer(
                            name = "Tahajud",
                            time = LocalDateTime.parse(
                                "${tomorrowData.date} ${tomorrowData.lastThird}",
                                dateTimeFormatter,
                            ).withYear(tomorrow.year),
                            backgroundResId = R.drawable.bg_tahajjud,
                            stripResId = R.drawable.strip_bg_tahajjud

                            )
                    )

                    // "hh:mm a" gives a 12-hour time with a marker from the default locale,
                    // lowercased here. For example, 17:05 becomes "05:05 pm" under an English
                    // locale.
                    prayersOfDay[1].time.format(timeFormatter).lowercase(Locale.ROOT).let { fajrTime ->
                        views.setTextViewText(R.id.fajr_time, fajrTime)
                    }

                    prayersOfDay[2].time.format(timeFormatter).lowercase(Locale.ROOT).let { sunriseTime ->
                        views.setTextViewText(R.id.sunrise_time, sunriseTime)
                    }

                    prayersOfDay[3].time.format(timeFormatter).lowercase(Locale.ROOT).let { duhaTime ->
                        views.setTextViewText(R.id.duha_time, duhaTime)
                    }

                    prayersOfDay[4].time.format(timeFormatter).lowercase(Locale.ROOT).let { dhuhrTime ->
                        views.setTextViewText(R.id.dhuhr_time, dhuhrTime)
                    }

                    prayersOfDay[5].time.format(timeFormatter).lowercase(Locale.ROOT).let { asrTime ->
                        views.setTextViewText(R.id.asr_time, asrTime)
                    }

                    prayersOfDay[6].time.format(timeFormatter).lowercase(Locale.ROOT).let { maghribTime ->
                        views.setTextViewText(R.id.maghrib_time, maghribTime)
                    }

                    prayersOfDay[7].time.format(timeFormatter).lowercase(Locale.ROOT).let { ishaTime ->
                        views.setTextViewText(R.id.isha_time, ishaTime)
                    }

                    // Uses the next day's last third, which closes the night that follows Isha.
                    prayersOfDay[8].time.format(timeFormatter).lowercase(Locale.ROOT).let { tahajjudTime ->
                        views.setTextViewText(R.id.tahajjud_time, tahajjudTime)
                    }

                } else {
                    // Shown when either the shown day or the following day has no entry.
                    views.setViewVisibility(R.id.no_data, View.VISIBLE)
                }
            } else {
                views.setViewVisibility(R.id.no_data, View.VISIBLE)
            }
        } ?: views.setViewVisibility(R.id.no_data, View.VISIBLE)

        // Every push to AppWidgetManager goes through the main looper, including pushes from the
        // executor's re-runs.
        Handler(Looper.getMainLooper()).post {
            appWidgetManager.updateAppWidget(appWidgetId, views)

        }
    }

    companion object {
        /**
         * Static, so any instance can cancel a re-run that another instance queued.
         */
        private var refreshTask: ScheduledFuture<*>? = null
        /**
         * One thread runs the one-second refresh for every instance.
         */
        private val executor = Executors.newSingleThreadScheduledExecutor()
        /**
         * Delay for the RTC alarm set by scheduleAlarm.
         */
        private val refreshInterval = Duration.ofSeconds(30)
        /**
         * Stored dates must be day-month-year with two-digit day and month, for example
         * 05-03-2024. Other forms throw while matching.
         */
        private val dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
        /**
         * Uses the device's default locale for the AM/PM text.
         */
        private val timeFormatter = DateTimeFormatter.ofPattern("hh:mm a")
    }


}
