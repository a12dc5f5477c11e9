package com.callarix.cartracker

/** The session token handed back by `api/login` and `api/token`. */
data class LoginResponse(val token: String)
