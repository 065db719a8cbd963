/*
 * Periodically removes chats that carry an old deletion record or that the participant repository
 * reports as orphaned, along with their dependent rows. The scheduled entry point turns the
 * configured cleanup age into a cutoff instant and passes it to cleanupChats. That method gathers
 * the chat IDs and deletes child rows before chat rows. It defers permission removal, the deletion
 * event and file deletion until the transaction commits.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.event.ChatsDeletedEvent
import de.braretix.chat.config.ChatConfigProperties
import de.braretix.chat.kafka.DriveItemIdProducer
import de.braretix.chat.model.ChatId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.util.TransactionUtils
import org.slf4j.LoggerFactory
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.ApplicationEventPublisher
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Clock
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Service cleaning up deleted and orphaned chats.
 */
@Service
@RefreshScope
class ChatCleanupService(
    private val chatParticipantRepository: ChatParticipantRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val chatRepository: ChatRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatMessageRepository: ChatMessageRepository,
    private val chatSettingsRepository: ChatSettingsRepository,
    private val chatRemovedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
    private val permissionService: PermissionService,
    private val driveItemIdProducer: DriveItemIdProducer,
    private val transactionUtils: TransactionUtils,
    private val chatConfigProperties: ChatConfigProperties,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val clock: Clock,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ChatCleanupService::class.java)
    }

    /**
     * Triggers a cleanup run every hour.
     */
    @Scheduled(fixedRate = 60, initialDelay = 1, timeUnit = TimeUnit.MINUTES)
    @Transactional
    fun startChatCleanup() {
        // The configured duration is truncated to whole seconds, so anything below one second
        // yields 0 and disables the job. For example, 30 days gives 2592000.
        val abandonedForSeconds = TimeUnit.SECONDS.convert(chatConfigProperties.getCleanupAfter())
        if (abandonedForSeconds <= 0) {
            LOG.info("Cleanup of chats is deactivated via property just.chat.cleanup-after")
            return
        }
        LOG.info("Starting chat cleanup job with 'abandonedForSeconds = {}'...", abandonedForSeconds)
        // Chats with a deletion record or sync date older than this instant are cleaned. With 3600
        // seconds and a clock at 12:00, the cutoff is 11:00.
        val abandonedBefore = clock.instant().minusSeconds(abandonedForSeconds)
        cleanupChats(abandonedBefore)
        LOG.info("Chat cleanup job finished.")
    }

    fun cleanupChats(abandonedBefore: Instant) {
        val deletedChats = chatDeletionRepository.findByCreatedAtBefore(abandonedBefore).map { it.chatId }.toSet()
        val orphanedChats = chatParticipantRepository.findOrphanedChatsWithSyncDateBefore(
            abandonedBefore
        ).toSet()
        // Orphaned chats with any deletion record are dropped here and reach cleanup through
        // deletedChats once that record passes the cutoff. For example, orphaned {A, B}, where A
        // was marked deleted an hour ago with a one-day cutoff, leaves only B for now.
        val undeletedOrphanedChats = orphanedChats - chatDeletionRepository.findByChatIds(orphanedChats).map { it.chatId }.toSet()
        // Set union, so a chat found by both queries is cleaned only once.
        val chatIdsToCleanup = deletedChats + undeletedOrphanedChats
        if (deletedChats.isNotEmpty()) {
            LOG.info("Cleaning up deleted chats {}", deletedChats)
        }
        if (undeletedOrphanedChats.isNotEmpty()) {
            LOG.info("Cleaning up orphaned chats {}", undeletedOrphanedChats)
        }
        // Rows referring to a chat or its messages go first, so the chat rows deleted last are no
        // longer referenced.
        chatMessageReactionRepository.deleteByChatIds(chatIdsToCleanup)
        chatDeletionRepository.deleteByChatIds(chatIdsToCleanup)
        chatParticipantRepository.deleteParticipantFromDeletedChatIds(chatIdsToCleanup)
        chatParticipantRepository.deleteByChatIds(chatIdsToCleanup)
        chatReadDateRepository.deleteByChatIds(chatIdsToCleanup)
        // Clears each chat's last-message reference before the messages are deleted, so no chat
        // row names a removed message.
        chatRepository.deleteLastMessageIdForChatIds(chatIdsToCleanup)
        chatMessageRepository.deleteByChatIds(chatIdsToCleanup)
        chatSettingsRepository.deleteByChatIds(chatIdsToCleanup)
        chatRemovedParticipantProfileForSyncRepository.deleteByChatIds(chatIdsToCleanup)
        chatRepository.deleteAllById(chatIdsToCleanup)
        // Runs after commit, so permissions, listeners and files are touched only once the
        // deletions are stored.
        transactionUtils.afterCommit {
            val mappedChatIdsToCleanup = chatIdsToCleanup.map { ChatId(it) }.toSet()
            mappedChatIdsToCleanup.forEach { permissionService.removePermissionsForDeletedChat(it) }
            // No event is published for an empty run. The surrounding loops then do nothing.
            if (mappedChatIdsToCleanup.isNotEmpty()) {
                applicationEventPublisher.publishEvent(ChatsDeletedEvent(this, mappedChatIdsToCleanup))
            }
            mappedChatIdsToCleanup.forEach { driveItemIdProducer.deleteChatFiles(it) }
        }
    }
}
