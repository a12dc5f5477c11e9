package com.callarix.cartracker

/** Credentials sent to `api/login`. */
data class LoginRequest(val username: String, val password: String)
