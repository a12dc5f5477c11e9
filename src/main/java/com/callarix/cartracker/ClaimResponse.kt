/*
 * Groups IMEI, MQTT username, password and broker step as strings.
 */
package com.callarix.cartracker

data class ClaimResponse(
    val imei: String,
    val mqtt_username: String,
    val mqtt_password: String,
    val broker_step: String,
)
