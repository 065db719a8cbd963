/*
 * Image id for mobile clients; a missing URL still yields an id.
 */
package de.braretix.chat.mobile.model

data class MobileImageId(val id: String) {
    companion object {
        fun toMobileImageId(url: String?): MobileImageId = MobileImageId(url ?: "")
    }
}
