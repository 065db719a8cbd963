/*
 * Publishes every chat's permissions again from the stored chats and participants. All chat ids
 * are read first, then processed in fixed-size chunks, with one participant lookup and one chat
 * lookup per chunk. Each chat is handed to PermissionService together with its participants.
 */
package de.braretix.chat.application

import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.PermissionService
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class PermissionApplicationService(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val permissionService: PermissionService,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(PermissionApplicationService::class.java)
        /**
         * 1,234 chats, for example, are processed as chunks of 500, 500 and 234.
         */
        private const val CHUNK_SIZE = 500
    }

    /** Publishes every chat's permission item and role assignments again. */
    @Transactional(readOnly = true)
    fun republishPermissions() {
        // use closes the id stream once all ids are collected.
        val chatIds = chatService.streamAllIds().use { it.toList() }
        LOG.info("Republishing permissions of {} chats...", chatIds.size)
        chatIds.chunked(CHUNK_SIZE).forEach { chunk ->
            val chunkIds = chunk.toSet()
            val participants = chatParticipantService.getParticipants(chunkIds)
            chatService.findByIds(chunkIds).forEach { chat ->
                permissionService.publishPermissions(chat, participants[chat.id].orEmpty())
            }
        }
        LOG.info("Republishing permissions finished.")
    }
}
