/*
 * Contract for a source that returns a UserProfile when asked.
 */
package app.ads.listener

import app.ads.core.UserProfile

interface UserProfileProvider {
    fun getUserProfile(): UserProfile
}
