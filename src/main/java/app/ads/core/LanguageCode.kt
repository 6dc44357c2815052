/*
 * Ad core language codes, filled from Localizer.Language by toLanguageCode.
 */
package app.ads.core

enum class LanguageCode {
    EN,
    PT,
    ES,
    UK,
    RU,
    DE,
    FR,
    IT,
    HE,
    AR,
    FA,
    PL,
    SL,
}
