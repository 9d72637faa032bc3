/*
 * Checks Day's serializer against the stored form: a JSON list with snake_case keys decodes into
 * camelCase properties, and toString prints the stored key names, in order from fajr to
 * islamic_year_abbr.
 */
package app.prayer

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DayTest {
    @Test
    fun readsTheStoredSnakeCaseKeysAndPrintsThem() {
        val stored = """[{"fajr":"04:37","sunrise":"06:05","duha":"06:30","dhuhr":"12:10","asr":"15:35",
            "sunset":"18:12","maghrib":"18:15","isha":"19:40","imsak":"04:27","midnight":"00:10",
            "first_third":"22:05","last_third":"02:15","date":"05-03-2024","day":"05","weekday":"Tuesday",
            "month":"March","year":"2024","year_abbr":"AD","islamic_date":"24-08-1445","islamic_day":"24",
            "islamic_weekday":"Ath-Thulatha","islamic_month":"Sha'ban","islamic_year":"1445","islamic_year_abbr":"AH"}]"""
        // single() fails unless the list holds exactly one day.
        val day = Json.decodeFromString(ListSerializer(Day.serializer()), stored).single()
        // Only the multi-word fields are read back, the ones whose key and property names differ.
        assertEquals(
            listOf("22:05", "02:15", "AD", "24-08-1445", "24", "Ath-Thulatha", "Sha'ban", "1445", "AH"),
            listOf(day.firstThird, day.lastThird, day.yearAbbr, day.islamicDate, day.islamicDay, day.islamicWeekday, day.islamicMonth, day.islamicYear, day.islamicYearAbbr)
        )
        val printed = day.toString()
        // The three checks cover the start, the renamed keys in the middle and the end, so field
        // order counts.
        assertTrue(printed, printed.startsWith("Day(fajr=04:37, "))
        assertTrue(printed, printed.contains("first_third=22:05, last_third=02:15, date=05-03-2024"))
        assertTrue(printed, printed.endsWith("year_abbr=AD, islamic_date=24-08-1445, islamic_day=24, islamic_weekday=Ath-Thulatha, islamic_month=Sha'ban, islamic_year=1445, islamic_year_abbr=AH)"))
    }
}
