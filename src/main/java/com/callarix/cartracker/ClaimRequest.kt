/*
 * Wraps a single IMEI string in an immutable data class.
 */
package com.callarix.cartracker

data class ClaimRequest(val imei: String)
