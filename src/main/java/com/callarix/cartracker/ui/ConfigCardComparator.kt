/*
 * Sorts pairs by their first element's position among configLabels keys; keys not found sort
 * first.
 */
package com.callarix.cartracker.ui

class ConfigCardComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        val order = configLabels.keys.toList()
        return order.indexOf(a.first).compareTo(order.indexOf(b.first))
    }
}
