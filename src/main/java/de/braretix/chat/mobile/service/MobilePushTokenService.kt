/*
 * Stores mobile push tokens in the repository, keyed by token string plus platform and linked to a
 * profile's canonical id. Registering loads the row for that key and updates it, or builds a new
 * row, then saves it. Unregistering deletes the row only when it belongs to the calling profile.
 * Two Spring event listeners remove all of a profile's tokens when the profile is deleted or
 * leaves ACTIVE status. ProfileId values are turned into canonical ids before each repository call
 * and back again on the results.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.persistence.MobilePushTokenRepository
import de.braretix.chat.persistence.model.DbMobilePushToken
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toDbMobilePushTokenId
import de.braretix.chat.persistence.model.DbMobilePushToken.Companion.toMobilePushToken
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.Locale

@Service
class MobilePushTokenService(private val mobilePushTokenRepository: MobilePushTokenRepository) {

    /**
     * Result keys come from the repository's map, so a requested profile appears only if the
     * repository returns an entry for it.
     */
    fun findByProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, List<MobilePushToken>> {
        return mobilePushTokenRepository.findByProfileIds(profileIds.map { it.toCanonicalId() })
            .entries.associate { (profileId, tokens) ->
                ProfileId.fromCanonicalId(profileId) to tokens.map { it.toMobilePushToken() }
            }
    }

    fun registerPushToken(
        token: String,
        mobilePlatform: MobilePlatform,
        publicKey: String?,
        profileId: ProfileId,
        locale: Locale,
        iosSilenceAlerts: Boolean
    ): MobilePushToken {
        // Blank tokens, whether empty or whitespace only, are rejected before any lookup, so no
        // row with a blank key is ever saved.
        if (token.isBlank()) throw ValidationException("Token is blank")
        // One save call covers both cases from findOrCreate: an updated existing row or a new one.
        return mobilePushTokenRepository.save(
            findOrCreate(token, mobilePlatform, publicKey, profileId, locale, iosSilenceAlerts)
        ).toMobilePushToken()
    }

    fun unregisterPushToken(token: String, mobilePlatform: MobilePlatform, profileId: ProfileId) {
        if (token.isBlank()) throw ValidationException("Token is blank")
        // A missing token or one owned by another profile is silently ignored, so one profile
        // cannot remove another's token.
        findByTokenAndMobilePlatform(token, mobilePlatform)
            .filter { it.profileId == profileId.toCanonicalId() }
            .ifPresent(mobilePushTokenRepository::delete)
    }

    /**
     * Domain ids are converted to database ids, and the rows are then deleted in a single batch
     * call.
     */
    fun deletePushTokens(ids: Iterable<MobilePushToken.Id>) =
        mobilePushTokenRepository.deleteAllByIdInBatch(ids.map { it.toDbMobilePushTokenId() })

    @EventListener
    @Transactional
    fun onProfileDeleted(profileDeletedEvent: ProfileDeletedEvent) =
        mobilePushTokenRepository.deleteByProfileId(profileDeletedEvent.profileId.toCanonicalId())

    @EventListener
    @Transactional
    fun onProfileUpdated(profileUpdatedEvent: ProfileUpdatedEvent) {
        // Only a move out of ACTIVE deletes tokens. For example, ACTIVE to ACTIVE keeps them, and
        // so does a change between two non-active statuses.
        if (profileUpdatedEvent.oldStatus == ProfileStatus.ACTIVE &&
            profileUpdatedEvent.newStatus != ProfileStatus.ACTIVE
        ) {
            mobilePushTokenRepository.deleteByProfileId(profileUpdatedEvent.profileId.toCanonicalId())
        }
    }

    private fun findOrCreate(
        token: String,
        mobilePlatform: MobilePlatform,
        publicKey: String?,
        profileId: ProfileId,
        locale: Locale,
        iosSilenceAlerts: Boolean
    ): DbMobilePushToken {
        return findByTokenAndMobilePlatform(token, mobilePlatform).map { dbMobilePushToken ->
            dbMobilePushToken.publicKey = publicKey ?: dbMobilePushToken.publicKey
            // Registering a known token from a different profile moves the token to that profile.
            dbMobilePushToken.profileId = profileId.toCanonicalId()
            dbMobilePushToken.locale = locale
            dbMobilePushToken.iosSilenceAlerts = iosSilenceAlerts
            dbMobilePushToken
        }.orElseGet {
            DbMobilePushToken(token, mobilePlatform, publicKey, profileId.toCanonicalId(), locale, iosSilenceAlerts)
        }
    }

    /**
     * The composite id (token, platform) is the key, so the same token string on two platforms is
     * stored as two rows.
     */
    private fun findByTokenAndMobilePlatform(token: String, mobilePlatform: MobilePlatform) =
        mobilePushTokenRepository.findById(DbMobilePushToken.Id(token, mobilePlatform))
}
