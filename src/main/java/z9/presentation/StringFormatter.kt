package z9.presentation

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * Texts in one language, read from the `z9.presentation.Strings` resource bundle and filled in
 * with [MessageFormat]. A language without its own bundle gets the base (English) texts; the
 * JVM's default locale plays no part.
 */
open class StringFormatter(language: String) {

    private val bundle: ResourceBundle = ResourceBundle.getBundle("z9.presentation.Strings", Locale.forLanguageTag(language),
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))

    /** The text under [key] with `{0}`, `{1}`, … replaced by [args]. */
    fun format(key: String, vararg args: Any?): String = MessageFormat(bundle.getString(key), bundle.locale).format(args)

    /** The formatter of the default language. */
    companion object Default : StringFormatter("en")
}
