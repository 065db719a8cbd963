package de.braretix.chat.business

import de.braretix.chat.business.model.ChatReadDate
import de.braretix.chat.business.model.event.ChatReadDateChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatReadDate.Companion.toChatReadDate
import de.braretix.chat.persistence.model.DbChatReadDate.Companion.toDbChatReadDate
import de.braretix.chat.util.TransactionUtils
import java.time.Clock
import java.time.Instant
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatReadDateService(
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {
    fun getReadDate(chatId: ChatId, profileId: ProfileId): ChatReadDate? =
        chatReadDateRepository.findById(DbChatProfileId(chatId, profileId)).map { it.toChatReadDate() }.orElse(null)

    fun getReadDates(chatIds: Set<ChatId>, profileId: ProfileId): Map<ChatId, ChatReadDate> =
        chatReadDateRepository.findByProfileIdAndChatIds(profileId.toCanonicalId(), chatIds.map { it.value })
            .map { it.toChatReadDate() }
            .associateBy { it.chatId }

    /** Messages of others that the profile has not read, over all its chats (muted ones included). */
    fun getUnreadMessageCount(profileId: ProfileId): Long {
        val chatIds = chatParticipantService.getChatIdsOfProfile(profileId)
        if (chatIds.isEmpty()) {
            return 0
        }
        val readDates = getReadDates(chatIds, profileId)
        return chatMessageService.countUnreadMessages(profileId, chatIds.associateWith { readDates[it]?.readDate })
            .values.sum()
    }

    fun getUnreadMessageCounts(profileIds: Set<ProfileId>): Map<ProfileId, Long> =
        profileIds.associateWith { getUnreadMessageCount(it) }

    /** Profiles with unread messages of others newer than their read date and their last unread-chat mail. */
    fun getUsersEligibleForUnreadMail(): Set<ProfileId> =
        chatReadDateRepository.findProfileIdsEligibleForUnreadMail()
            .map(ProfileIdFromCanonicalId(ProfileId))
            .toSet()

    /** Moves the read date forward to [readDate] and clears the marked-as-unread flag. */
    @Transactional
    fun markAsRead(chatId: ChatId, profileId: ProfileId, readDate: Instant): ChatReadDate {
        val current = getReadDate(chatId, profileId)
        val newReadDate = current?.readDate?.takeIf { it.isAfter(readDate) } ?: readDate
        return save(ChatReadDate(chatId, profileId, newReadDate, false, clock.instant()))
    }

    /** Marks the chat as unread, keeping the read date (none yet: nothing read). */
    @Transactional
    fun markAsUnread(chatId: ChatId, profileId: ProfileId): ChatReadDate {
        val readDate = getReadDate(chatId, profileId)?.readDate ?: Instant.EPOCH
        return save(ChatReadDate(chatId, profileId, readDate, true, clock.instant()))
    }

    private fun save(chatReadDate: ChatReadDate): ChatReadDate {
        val saved = chatReadDateRepository.save(chatReadDate.toDbChatReadDate()).toChatReadDate()
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ChatReadDateChangedEvent(this, saved.chatId, saved.profileId, saved.readDate, saved.markedAsUnread)
            )
        }
        return saved
    }
}
