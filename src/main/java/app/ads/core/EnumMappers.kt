/*
 * Translates the settings layer's gender, language and consent enums into the ad core's own enums,
 * each constant to its same-named counterpart. The JvmName annotation makes these top-level
 * functions callable from Java as static methods of EnumMappers. Each when is an expression with
 * no else branch, so a constant added to a source enum must be given a mapping here before the
 * code compiles.
 */
@file:JvmName("EnumMappers")

package app.ads.core

import app.settings.GameSettings
import app.settings.Localizer

fun toGender(prefsGender: GameSettings.Gender): Gender {
    return when (prefsGender) {
        GameSettings.Gender.MALE -> Gender.MALE
        GameSettings.Gender.FEMALE -> Gender.FEMALE
        GameSettings.Gender.UNKNOWN -> Gender.UNKNOWN
    }
}

fun toLanguageCode(currLangCode: Localizer.Language): LanguageCode {
    return when (currLangCode) {
        Localizer.Language.PT -> LanguageCode.PT
        Localizer.Language.ES -> LanguageCode.ES
        Localizer.Language.EN -> LanguageCode.EN
        Localizer.Language.UK -> LanguageCode.UK
        Localizer.Language.RU -> LanguageCode.RU
        Localizer.Language.DE -> LanguageCode.DE
        Localizer.Language.FR -> LanguageCode.FR
        Localizer.Language.IT -> LanguageCode.IT
        Localizer.Language.HE -> LanguageCode.HE
        Localizer.Language.AR -> LanguageCode.AR
        Localizer.Language.FA -> LanguageCode.FA
        Localizer.Language.PL -> LanguageCode.PL
        Localizer.Language.SL -> LanguageCode.SL
    }
}

/**
 * Consent values map by name alone, so UNKNOWN and SHOW_DIALOG pass through unchanged rather than
 * being resolved to agreement or refusal.
 */
fun toConsentState(currConsentState: GameSettings.ConsentStatus): ConsentState {
    return when (currConsentState) {
        GameSettings.ConsentStatus.UNKNOWN -> ConsentState.UNKNOWN
        GameSettings.ConsentStatus.NOT_REQUIRED -> ConsentState.NOT_REQUIRED
        GameSettings.ConsentStatus.SHOW_DIALOG -> ConsentState.SHOW_DIALOG
        GameSettings.ConsentStatus.AGREED -> ConsentState.AGREED
        GameSettings.ConsentStatus.DISAGREED -> ConsentState.DISAGREED
    }
}
