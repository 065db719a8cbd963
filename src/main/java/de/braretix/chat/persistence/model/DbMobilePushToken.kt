/*
 * Maps a mobile push token to a JPA row keyed by token plus platform, and converts stored rows
 * back into the MobilePushToken domain model. The profile is kept as a canonical id string and
 * parsed again on the way out. Audit timestamps come from DbAuditModel and must be set before
 * conversion.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.util.Locale

@Entity
@Table(name = "MobilePushToken")
@IdClass(DbMobilePushToken.Id::class)
data class DbMobilePushToken(
    @jakarta.persistence.Id var token: String,
    @jakarta.persistence.Id @Enumerated(EnumType.STRING) var mobilePlatform: MobilePlatform,
    var publicKey: String?,
    var profileId: String,
    var locale: Locale,
    var iosSilenceAlerts: Boolean,
) : DbAuditModel() {
    data class Id(
        var token: String = "",
        var mobilePlatform: MobilePlatform = MobilePlatform.IOS,
    ) : Serializable

    companion object {
        fun MobilePushToken.Id.toDbMobilePushTokenId(): DbMobilePushToken.Id = Id(token, mobilePlatform)

        /**
         * Throws IllegalStateException if createdAt or updatedAt is still null; the stored
         * profileId string becomes userId.
         */
        fun DbMobilePushToken.toMobilePushToken(): MobilePushToken =
            MobilePushToken(
                token = token,
                mobilePlatform = mobilePlatform,
                publicKey = publicKey,
                userId = ProfileId.fromCanonicalId(profileId),
                locale = locale,
                iosSilenceAlerts = iosSilenceAlerts,
                createdAt = checkNotNull(createdAt),
                updatedAt = checkNotNull(updatedAt),
            )
    }
}
