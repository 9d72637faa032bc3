/*
 * Holds one day's prayer times and calendar fields, all as plain strings that are never parsed
 * here. kotlinx.serialization maps the snake_case keys to camelCase properties through
 * @SerialName.
 */
package app.prayer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name fixes the serialized type name, so moving or renaming the class does
 * not change it. No property has a default, so input missing any key fails to decode.
 */
@Serializable
@SerialName("com.belrolix.app.data.Day")
data class Day(
    val fajr: String,
    val sunrise: String,
    val duha: String,
    val dhuhr: String,
    val asr: String,
    val sunset: String,
    val maghrib: String,
    val isha: String,
    val imsak: String,
    val midnight: String,
    @SerialName("first_third") val firstThird: String,
    @SerialName("last_third") val lastThird: String,
    val date: String,
    val day: String,
    val weekday: String,
    val month: String,
    val year: String,
    @SerialName("year_abbr") val yearAbbr: String,
    @SerialName("islamic_date") val islamicDate: String,
    @SerialName("islamic_day") val islamicDay: String,
    @SerialName("islamic_weekday") val islamicWeekday: String,
    @SerialName("islamic_month") val islamicMonth: String,
    @SerialName("islamic_year") val islamicYear: String,
    @SerialName("islamic_year_abbr") val islamicYearAbbr: String
) {
    /**
     * Prints the snake_case key names, such as first_third= instead of firstThird=. Any new
     * constructor field must be added here by hand.
     */
    override fun toString(): String {
        return "Day(fajr=$fajr, sunrise=$sunrise, duha=$duha, dhuhr=$dhuhr, asr=$asr, sunset=$sunset, maghrib=$maghrib, isha=$isha, imsak=$imsak, midnight=$midnight, first_third=$firstThird, last_third=$lastThird, date=$date, day=$day, weekday=$weekday, month=$month, year=$year, year_abbr=$yearAbbr, islamic_date=$islamicDate, islamic_day=$islamicDay, islamic_weekday=$islamicWeekday, islamic_month=$islamicMonth, islamic_year=$islamicYear, islamic_year_abbr=$islamicYearAbbr)"
    }
}
