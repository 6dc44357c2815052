/*
 * Carries a user's age, consent state and applicable privacy laws; laws may be null.
 */
package app.ads.core

class UserConsentInfo(val age: Int, val isUnderAgeOfConsent: Boolean, val laws: Set<PrivacyLaw>?, val consentState: ConsentState) {
    override fun toString(): String {
        return "{ age: $age, isUnderAgeOfConsent: $isUnderAgeOfConsent, laws: $laws, consentState: $consentState}"
    }
}
