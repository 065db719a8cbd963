/*
 * Consumes profile records in batches and stores each one in its own transaction.
 * profileService.save reports the status the profile had before the save. Only a change into
 * DELETED triggers removal, so a repeated deleted record does nothing more. Removal posts a
 * PersonDeleted system message with ProfileId.DELETED_USER in each chat that names the profile as
 * a participant, then drops the profile from that chat.
 */
package de.braretix.chat.kafka

import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Profile
import de.braretix.chat.kafka.model.KafkaProfile
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import java.time.Clock
import java.time.Instant
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Keeps the profiles of the people service: creates, updates and deletes them. A deleted profile leaves a
 * [ChatMessagePayload.PersonDeleted] message in the chats it took part in directly and is removed from them.
 */
@Component
class ProfileKafkaListener(
    private val profileService: ProfileService,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val clock: Clock,
    transactionManager: PlatformTransactionManager,
) {
    private val transactionTemplate = TransactionTemplate(transactionManager)

    @KafkaListener(topics = [TOPIC], containerFactory = "profileConsumerFactory")
    fun onProfiles(records: List<ConsumerRecord<String, KafkaProfile?>>) {
        records.forEach { record ->
            val kafkaProfile = record.value()
            // A null value is logged as unreadable and skipped; the other records of the batch
            // still run.
            if (kafkaProfile == null) {
                LOG.error("Skipping unreadable profile record {} at {}-{}@{}", record.key(), record.topic(), record.partition(), record.offset())
            } else {
                // An exception rolls back only this record's transaction and ends the loop, while
                // earlier records stay committed. createdAt and updatedAt both take the same
                // current instant.
                transactionTemplate.executeWithoutResult { save(kafkaProfile.toProfile(clock.instant())) }
            }
        }
    }

    private fun save(profile: Profile) {
        val oldStatus = profileService.save(profile)
        // Comparing with the old status limits removal to the first time a profile turns DELETED.
        if (profile.status == ProfileStatus.DELETED && oldStatus != ProfileStatus.DELETED) {
            LOG.info("Profile {} was deleted, removing it from its chats", profile.id)
            removeFromChats(profile.id)
        }
    }

    private fun removeFromChats(profileId: ProfileId) {
        // Only chats whose participant list names the profile itself are changed; other chats from
        // getChatIdsOfProfile are left as they are.
        chatService.findByIds(chatParticipantService.getChatIdsOfProfile(profileId)).forEach { chat ->
            val participants = chatParticipantService.getParticipants(chat.id)
            if (participants.any { it.participantId == profileId }) {
                chatMessageService.saveSystemMessage(chat.id, ProfileId.DELETED_USER, ChatMessagePayload.PersonDeleted(profileId))
                // Receives the participant list read before the message was saved, in which the
                // profile is still present.
                chatParticipantService.removeParticipant(chat, participants, profileId)
            }
        }
    }

    companion object {
        const val TOPIC = "just.people.profiles"
        private val LOG = LoggerFactory.getLogger(ProfileKafkaListener::class.java)

        /**
         * Example: active true, blocked true, deleted false gives BLOCKED, because profileStatusOf
         * checks deleted, then blocked, then active.
         */
        private fun KafkaProfile.toProfile(now: Instant) = Profile(
            id = ProfileId(id),
            email = email,
            fullName = fullName,
            firstName = firstName,
            lastName = lastName,
            profileUrl = profileUrl,
            imageUrl = imageUrl,
            status = ProfileStatus.profileStatusOf(active, blocked, deleted),
            createdAt = now,
            updatedAt = now,
        )
    }
}
