package com.callarix.cartracker

import android.content.Context
import java.io.IOException
import retrofit2.HttpException

/** The text shown for a failed request. */
fun userMessage(e: Throwable, context: Context): String = when (e) {
    is HttpException -> when (e.code()) {
        401 -> context.getString(R.string.err_login_expired)
        400 -> context.getString(R.string.err_bad_request)
        404 -> context.getString(R.string.err_no_device_data)
        409 -> context.getString(R.string.err_imei_claimed)
        else -> context.getString(R.string.err_http, e.code())
    }
    is IOException -> context.getString(R.string.cant_reach_server)
    // The app throws these with readable text.
    is IllegalArgumentException -> e.message ?: context.getString(R.string.err_request_failed)
    else -> context.getString(R.string.err_request_failed)
}
