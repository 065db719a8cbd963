/*
 * Consumes two topics. User group records are each saved or deleted in their own transaction.
 * Member lists replace a group's members. A deleted group is never saved: every chat that names it
 * as a participant gets a UserGroupDeleted system message and loses the group, and only then is
 * the group deleted. Unreadable records on either topic are logged with key, topic, partition and
 * offset, then skipped.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.kafka.model.KafkaUserGroup
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.mapToSet
import java.time.Clock
import java.time.Instant
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Pageable
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Keeps the user groups of the people service and their members. A deleted user group leaves a
 * [ChatMessagePayload.UserGroupDeleted] message in the chats it took part in and is removed from them.
 */
@Component
class UserGroupKafkaListener(
    private val userGroupService: UserGroupService,
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val clock: Clock,
    transactionManager: PlatformTransactionManager,
) {
    private val transactionTemplate = TransactionTemplate(transactionManager)

    @KafkaListener(topics = [USER_GROUP_TOPIC], containerFactory = "userGroupConsumerFactory")
    fun onUserGroups(records: List<ConsumerRecord<String, KafkaUserGroup?>>) {
        records.forEach { record ->
            val kafkaUserGroup = record.value()
            if (kafkaUserGroup == null) {
                logUnreadable(record)
            } else {
                // A failure rolls back this group's changes, chat removals included, and stops the
                // batch.
                transactionTemplate.executeWithoutResult { save(kafkaUserGroup) }
            }
        }
    }

    /** Key: the user group's canonical id; value: JSON array of the canonical ids of all its members. */
    @KafkaListener(topics = [USER_GROUP_MEMBERS_TOPIC], containerFactory = "userGroupMembersConsumerFactory")
    fun onUserGroupMembers(records: List<ConsumerRecord<String, String?>>) {
        records.forEach { record ->
            val value = record.value()
            if (value == null) {
                logUnreadable(record)
                /**
                 * return@forEach leaves only this record's lambda and moves on to the next record.
                 */
                return@forEach
            }
            // Key and value are parsed together, so one bad id or bad JSON skips the whole record
            // instead of setting partial members. Duplicate ids collapse in mapToSet, so three ids
            // of which two are equal give two members.
            val (userGroupId, profileIds) = try {
                UserGroupId.fromCanonicalId(record.key()) to
                    KafkaObjectMapper.readValue<List<String>>(value).mapToSet { ProfileId.fromCanonicalId(it) }
            } catch (e: Exception) {
                logUnreadable(record, e)
                return@forEach
            }
            // Unlike group records, this call is not wrapped in transactionTemplate.
            userGroupService.setMembers(userGroupId, profileIds)
        }
    }

    private fun save(kafkaUserGroup: KafkaUserGroup) {
        val userGroupId = UserGroupId(kafkaUserGroup.id)
        // A group that is not deleted is stored from the record and nothing else happens;
        // createdAt and updatedAt share the current instant.
        if (!kafkaUserGroup.deleted) {
            userGroupService.save(kafkaUserGroup.toUserGroup(clock.instant()))
            return
        }
        LOG.info("User group {} was deleted, removing it from its chats", userGroupId)
        // Pageable.unpaged loads every chat with the group at once. No old state is checked, so a
        // repeated deleted record runs this again for any chat still naming the group.
        chatService.findByParticipantIds(setOf(userGroupId), Pageable.unpaged()).forEach { chat ->
            val participants = chatParticipantService.getParticipants(chat.id)
            chatMessageService.saveSystemMessage(chat.id, ProfileId.DELETED_USER, ChatMessagePayload.UserGroupDeleted(userGroupId))
            chatParticipantService.removeParticipant(chat, participants, userGroupId)
        }
        userGroupService.delete(userGroupId)
    }

    /**
     * SLF4J logs a trailing Throwable beyond the four placeholders with its stack trace; when e is
     * null, only the message is logged.
     */
    private fun logUnreadable(record: ConsumerRecord<String, *>, e: Exception? = null) =
        LOG.error("Skipping unreadable record {} at {}-{}@{}", record.key(), record.topic(), record.partition(), record.offset(), e)

    companion object {
        const val USER_GROUP_TOPIC = "just.people.userGroups"
        const val USER_GROUP_MEMBERS_TOPIC = "just.people.userGroupMembers"
        private val LOG = LoggerFactory.getLogger(UserGroupKafkaListener::class.java)

        private fun KafkaUserGroup.toUserGroup(now: Instant) = UserGroup(
            id = UserGroupId(id),
            name = name,
            tenantId = TenantId(tenantId),
            isAllTenantUsersGroup = allTenantUsersGroup,
            createdAt = now,
            updatedAt = now,
        )
    }
}
