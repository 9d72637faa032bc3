/*
 * Pairs a prayer's name and date-time with two resource ids.
 */
package app.prayer

import java.time.LocalDateTime

data class Prayer(
    val name: String,
    val time: LocalDateTime,
    val backgroundResId: Int,
    val stripResId: Int
)
