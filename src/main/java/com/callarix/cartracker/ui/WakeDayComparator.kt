/*
 * Orders WakeDay entries by the natural ordering of their day values.
 */
package com.callarix.cartracker.ui

import com.callarix.cartracker.WakeDay

class WakeDayComparator : Comparator<WakeDay> {
    override fun compare(a: WakeDay, b: WakeDay): Int = a.day.compareTo(b.day)
}
