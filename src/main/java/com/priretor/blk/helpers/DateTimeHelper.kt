package com.priretor.blk.helpers

import android.content.Context
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale

object DateTimeHelper {

    /**
     * Null for no date; a relative time ("5 minutes ago") for dates within the last week, the
     * date in outPattern for older ones. A date that does not match inPattern throws.
     */
    fun getRelativeTime(context: Context, date: String?, inPattern: String, locale: Locale, outPattern: String): String? {
        if (date == null) return null
        // SimpleDateFormat.parse throws ParseException rather than returning null, so the !! only
        // narrows the type.
        val parsed = SimpleDateFormat(inPattern, locale).parse(date)!!
        val now = System.currentTimeMillis()
        // A future date gives a negative difference and is shown relatively too, e.g. "in 5
        // minutes".
        return if (now - parsed.time < DateUtils.WEEK_IN_MILLIS) {
            // Differences under a minute are shown in minutes, not seconds.
            DateUtils.getRelativeTimeSpanString(parsed.time, now, DateUtils.MINUTE_IN_MILLIS).toString()
        } else {
            SimpleDateFormat(outPattern, context.resources.configuration.locale).format(parsed)
        }
    }
}
