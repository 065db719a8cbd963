/*
 * Holds a device push token with its platform, owner, locale and timestamps; Jackson writes both
 * timestamps as numbers.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import de.braretix.chat.model.ProfileId
import java.time.Instant
import java.util.Locale

data class MobilePushToken(
    val token: String,
    val mobilePlatform: MobilePlatform,
    val publicKey: String?,
    val userId: ProfileId,
    val locale: Locale,
    val iosSilenceAlerts: Boolean,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val createdAt: Instant,
    @get:JsonFormat(shape = JsonFormat.Shape.NUMBER)
    val updatedAt: Instant,
) {
    /**
     * Token plus platform form the identity; kept out of JSON because it only repeats two
     * serialized fields.
     */
    @get:JsonIgnore
    val id get() = Id(token, mobilePlatform)

    data class Id(
        val token: String,
        val mobilePlatform: MobilePlatform
    )
}
