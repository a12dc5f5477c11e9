/*
 * Orders Usage entries by the natural ordering of their day values.
 */
package com.callarix.cartracker.ui

import com.callarix.cartracker.Usage

class UsageDayComparator : Comparator<Usage> {
    override fun compare(a: Usage, b: Usage): Int = a.day.compareTo(b.day)
}
