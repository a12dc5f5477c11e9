/*
 * Pairs a username with its share list, with the same fields as ShareRequest.
 */
package com.callarix.cartracker

data class ShareEntry(
    val username: String,
    val share: List<String>
)
