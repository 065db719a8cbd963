package de.braretix.chat.business

import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ProfileDeletedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.persistence.ProfileRepository
import de.braretix.chat.persistence.model.DbProfile.Companion.toDbProfile
import de.braretix.chat.persistence.model.DbProfile.Companion.toProfile
import de.braretix.chat.util.TransactionUtils
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ProfileService(
    private val profileRepository: ProfileRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
) {
    fun findById(profileId: ProfileId): Profile? =
        profileRepository.findById(profileId.toCanonicalId()).map { it.toProfile() }.orElse(null)

    fun getById(profileId: ProfileId): Profile =
        findById(profileId) ?: throw NotFoundException("Profile $profileId not found")

    fun findByIds(profileIds: Set<ProfileId>): Map<ProfileId, Profile> =
        profileRepository.findByIds(profileIds.map { it.toCanonicalId() })
            .map { it.toProfile() }
            .associateBy { it.id }

    /**
     * Creates or updates the profile (its creation date stays), publishes [ProfileUpdatedEvent] and, when it has just
     * become deleted, [ProfileDeletedEvent]. Returns the status it had before, null for a new profile.
     */
    @Transactional
    fun save(profile: Profile): ProfileStatus? {
        val existing = profileRepository.findById(profile.id.toCanonicalId()).orElse(null)
        val oldStatus = existing?.toProfile()?.status
        profileRepository.save(profile.toDbProfile().apply { createdAt = existing?.createdAt ?: profile.createdAt })
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ProfileUpdatedEvent(this, profile.id, oldStatus, profile.status))
            if (profile.status == ProfileStatus.DELETED && oldStatus != ProfileStatus.DELETED) {
                applicationEventPublisher.publishEvent(ProfileDeletedEvent(this, profile.id))
            }
        }
        return oldStatus
    }
}
