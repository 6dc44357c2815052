/*
 * Privacy laws that can apply to a user, collected in UserConsentInfo.laws.
 */
package app.ads.core

enum class PrivacyLaw {
    GDPR,
    CCPA,
    COPPA,
    LGPD,
    PIPL,
    ;
}
