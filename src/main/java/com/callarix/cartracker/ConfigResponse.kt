/*
 * Holds a string-keyed map of numbers, an acked version and result code.
 */
package com.callarix.cartracker

data class ConfigResponse(
    val desired: Map<String, Number>,
    val acked_version: Long,
    val ack_result: Int,
)
