package com.callarix.cartracker

import com.google.gson.JsonParser
import java.util.Base64

/**
 * Lettura della scadenza dal token di sessione.
 */
object Session {
    // Durata della sessione in secondi (30 giorni).
    const val TTL_S = 30L * 24 * 3600

    // Rinnovo dopo un giorno.
    const val RENEW_AFTER_S = TTL_S / 30

    /** Scadenza (`exp`) letta dal token, oppure `null`. Mai eccezione. */
    fun expiresAt(token: String): Long? = runCatching {
        val payload = token.split('.')[1]
        // Base64 url-safe senza padding.
        val json = Base64.getUrlDecoder().decode(payload.trimEnd('=')).toString(Charsets.UTF_8)
        JsonParser.parseString(json).asJsonObject.get("exp").asLong
    }.getOrNull()
}
