/*
 * Translates UI strings using a tab-separated raw resource with one column per language. The first
 * line lists the language codes, and each later line holds a key followed by its translations.
 * Results are cached per language in file-level state, and the file is reread only when the
 * resolved language changes.
 */
package app.support

import android.content.Context
import reporting.ErrorReporter
import com.jalderix.pro.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

private var currentLanguage = ""
private var supportedLanguages = emptyList<String>()
private var translations: Map<String, String> = emptyMap()

private const val DEFAULT_LANGUAGE = "en"

private fun getLocale(context:Context): String {
    // A stored locale wins over the system one. Any region suffix is cut off, so "en_US" becomes
    // "en".
    var localLanguage = AppUtils.getPrefs(context).getString("flutter.locale", "") ?: ""

    if (localLanguage == "") {
        val defaultLocale = Locale.getDefault()
        localLanguage = defaultLocale.language
    }

    val code = localLanguage.indexOf('_')
    if (code < 0) {
        return localLanguage
    } else {
        return localLanguage.substring(0, code)
    }
}

@Throws(Exception::class)
private fun loadTranslations(context: Context) {
    var locale = getLocale(context)

    if (supportedLanguages.isNotEmpty() && !supportedLanguages.contains(locale)) {
        locale = DEFAULT_LANGUAGE
    }

    if (currentLanguage == locale) {
        return
    }

    // currentLanguage is set before the file is read, so a later call for the same language skips
    // reloading even if this load threw.
    currentLanguage = locale

    val inputStream = context.resources.openRawResource(R.raw.all_langs)

    inputStream.use {
        BufferedReader(InputStreamReader(inputStream)).use { reader ->
            val lineEnumeration = reader.lineSequence().iterator()

            supportedLanguages = lineEnumeration.next().split("\t")

            val localTranslations = LinkedHashMap<String, String>()

            try {
                if (supportedLanguages.isEmpty()) {
                    throw Exception("Empty languages")
                }

                if (!supportedLanguages.contains(locale)) {
                    locale = DEFAULT_LANGUAGE
                }

                val localeIndex = supportedLanguages.indexOf(locale)
                if (localeIndex < 0) {
                    throw Exception("Language not found: $locale")
                }

                for (line in lineEnumeration) {
                    if (line.isNotEmpty()) {
                        val words = line.split("\t")
                        if (words.size != supportedLanguages.size) {
                            ErrorReporter.reportWarning("Unexpected languages count (${words.size} vs ${supportedLanguages.size}) in line $line")
                            continue
                        }
                        // The first column is the key. With header "en\tes", locale "es" has index
                        // 1, so the line "Hello\tHola" maps "Hello" to "Hola". Lines with the
                        // wrong column count are skipped.
                        localTranslations[words.first()] = words[localeIndex]
                    }
                }
            } finally {
                // Runs even when a check above throws, so whatever rows were parsed are still
                // published.
                translations = localTranslations.toMap()
            }
        }
    }
}

/**
 * Empty input, a missing key or any failure returns the input unchanged. Failures are reported.
 */
fun String.translate(context: Context): String {
    if (this.isEmpty()) {
        return this
    }

    try {
        loadTranslations(context)

        val translation = translations[this]
        if (translation == null) {
            ErrorReporter.reportWarning("Translation not found for: $this ($currentLanguage)")
            return this
        } else {
            return translation
        }
    } catch (e: Throwable) {
        ErrorReporter.reportException(e)
        return this
    }
}

object Translator {
    fun translate(text: String, context: Context): String {
        return text.translate(context)
    }
}
