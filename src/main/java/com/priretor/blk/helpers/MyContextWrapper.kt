/*
 * Builds a context whose configuration carries a chosen language: wrap copies the current
 * configuration, sets the locale and its layout direction, and wraps the resulting configuration
 * context.
 */
package com.priretor.blk.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose resources are in the given language.
 */
class MyContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            val config = Configuration(context.resources.configuration)
            // An empty language leaves the copied configuration unchanged, so the device's own
            // resources come back.
            if (language.isNotEmpty()) {
                val locale = Locale(language)
                // This also changes the process-wide default locale, not just this context.
                Locale.setDefault(locale)
                config.setLocale(locale)
                config.setLayoutDirection(locale)
            }
            return MyContextWrapper(context.createConfigurationContext(config))
        }
    }
}
