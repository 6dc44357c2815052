/*
 * Ad core gender values, mapped from GameSettings.Gender by toGender.
 */
package app.ads.core

enum class Gender {
    MALE,
    FEMALE,
    UNKNOWN
}
