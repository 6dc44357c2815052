package settings

import app.settings.Localizer

// Short top-level forms of Localizer for Kotlin callers (ServiceManager).

fun get(key: String): String = Localizer.getString(key)

/** The text for key, wrapped at maxChars characters a line (see Localizer.wrapText). */
fun getShort(key: String, maxChars: Int): String = Localizer.getWrappedString(key, maxChars)

/** Right-to-left languages, whose texts are wrapped in code (their labels don't wrap). */
fun isShortMode(): Boolean = Localizer.isRtl()

fun join(vararg parts: String): String = Localizer.concat(*parts)

fun shorten(text: String, maxChars: Int, logical: Boolean): String = Localizer.wrapText(text, maxChars, logical)
