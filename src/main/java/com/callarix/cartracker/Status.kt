/*
 * Plain value record of a device's reported status; every field has a default.
 */
package com.callarix.cartracker

/**
 * The last three fields stay null when absent, unlike the zero-defaulted ones.
 */
data class Status(
  val ts: Long = 0, val state: Int = 0, val via: Int = 0,
  val bat_pct: Int = 0, val ext_pwr: Boolean = false, val rsrp: Int = 0,
  val day_kb: Int = 0, val fw: String = "", val next_s: Long = 0,
  val fota: Int = 0, val fota_ver: String = "", val fota_err: Int = 0,
  val wakes: Int? = null,
  val park_gnss_s: Int? = null,
  val park_peak_mms2: Int? = null,
)
