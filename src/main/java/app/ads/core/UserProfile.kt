/*
 * Holds the user data handed to ad code and compares profiles by value over all five fields.
 * equals and hashCode use the same fields, so equal profiles hash alike and behave as map or set
 * keys. toString leaves gender out.
 */
package app.ads.core

class UserProfile(val age: Int, val gender: Gender, val appLangCode: LanguageCode, val country: String?, val tablet: Boolean) {

    override fun equals(other: Any?) = when {
        this === other -> true
        other !is UserProfile -> false
        age != other.age -> false
        gender != other.gender -> false
        appLangCode != other.appLangCode -> false
        country != other.country -> false
        tablet != other.tablet -> false
        else -> true
    }

    override fun hashCode(): Int {
        var result = age
        result = 31 * result + gender.hashCode()
        result = 31 * result + appLangCode.hashCode()
        // A null country hashes as 0, so it still combines with the other fields.
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + tablet.hashCode()
        return result
    }

    override fun toString(): String {
        return "{ age: $age, appLangCode: $appLangCode, country=$country, tablet=$tablet }"
    }
}
