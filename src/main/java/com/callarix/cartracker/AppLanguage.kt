package com.callarix.cartracker

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/** The language chosen in the app, kept in the preferences "language"; "" follows the system. */
object AppLanguage {
    private fun prefs(context: Context) = context.getSharedPreferences("language", Context.MODE_PRIVATE)

    fun stored(context: Context): String = prefs(context).getString("tag", "") ?: ""

    /** Keep [tag] and switch the app's strings to it. */
    fun set(context: Context, tag: String) {
        prefs(context).edit().putString("tag", tag).apply()
        apply(context)
    }

    /**
     * Put the stored language on the resources of the application and of [context]. An activity
     * also hands the new configuration to its views, so a Compose UI on screen recomposes in it.
     */
    @Suppress("DEPRECATION")
    fun apply(context: Context) {
        val tag = stored(context)
        val locale = if (tag.isEmpty()) Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        for (res in listOf(context.applicationContext.resources, context.resources)) {
            res.updateConfiguration(Configuration(res.configuration).apply { setLocale(locale) }, res.displayMetrics)
        }
        if (context is Activity) context.window.peekDecorView()?.dispatchConfigurationChanged(context.resources.configuration)
    }
}
