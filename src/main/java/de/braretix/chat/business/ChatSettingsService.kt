/*
 * Reads and updates settings kept per chat and per profile through a repository, turning domain
 * IDs into stored keys (canonical profile IDs, raw chat ID values) and rows back into
 * ChatSettings. The lookups return maps keyed by chat or by profile, or plain lists. Muting loads
 * the stored settings or defaults and writes only when the flag changes. The save path then passes
 * a change event to an after-commit hook.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.model.DbChatProfileId
import de.braretix.chat.persistence.model.DbChatSettings.Companion.toChatSettings
import de.braretix.chat.persistence.model.DbChatSettings.Companion.toDbChatSettings
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import java.time.Instant
import java.util.Optional
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatSettingsService(
    private val chatSettingsRepository: ChatSettingsRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
) {
  /**
   * The result's keys come from returned rows, so a requested chat with no stored settings is
   * simply absent rather than defaulted.
   */
  fun getSettings(
      profileId: ProfileId,
      chatIds: Set<ChatId>,
  ): Map<ChatId, ChatSettings> =
      chatSettingsRepository
          .findByProfileIdAndChatIds(profileId.toCanonicalId(), chatIds.map { it.value })
          .entries
          .associate { (key, value) ->
            ChatId(key) to value.toChatSettings()
          }

  fun getSettingsForChat(
      chatId: ChatId,
      profileIds: Set<ProfileId>,
  ): Map<ProfileId, ChatSettings> =
      chatSettingsRepository
          .findByChatIdAndProfileIds(chatId.value, profileIds.map { it.toCanonicalId() })
          .entries
          .associate { (key, value) ->
            ProfileId.fromCanonicalId(key) to value.toChatSettings()
          }

  /**
   * A single transaction covers the read, the save and the hook registration; muting an already
   * muted chat returns the stored settings with no write and no event.
   */
  @Transactional
  fun muteChat(
      chatId: ChatId,
      profileId: ProfileId,
      isMuted: Boolean,
  ): ChatSettings {
    val currentSettings =
        findByChatIdAndProfileId(chatId, profileId).orElseGet { ChatSettings(chatId, profileId) }
    return if (currentSettings.muted == isMuted) {
      currentSettings
    } else {
      val newSettings = currentSettings.copy(muted = isMuted)
      save(newSettings)
    }
  }

  /**
   * Unlike the map lookups, this matches any pairing of the given profiles and chats, returned as
   * a flat list.
   */
  fun findByProfileIdsAndChatIds(
      profileIds: Set<ProfileId>,
      chatIds: Set<ChatId>,
  ): List<ChatSettings> =
      chatSettingsRepository
          .findByProfileIdsAndChatIds(profileIds.map { it.toCanonicalId() }, chatIds.mapToSet { it.value })
          .map { it.toChatSettings() }

  fun findUpdatedAndSpecificSettings(
      profileId: ProfileId,
      chatIds: Set<ChatId>,
      updatedSince: Instant,
  ): List<ChatSettings> {
    // Rejects oversized input before querying: passing 1001 IDs throws IllegalArgumentException.
    require(chatIds.size <= 1000) {
      "Got ${chatIds.size} chat IDs, but only 1000 are allowed in a WHERE-IN-clause"
    }
    return chatSettingsRepository
        .findByProfileIdAndUpdatedAtGreaterThanOrChatIdIn(
            profileId.toCanonicalId(), updatedSince, chatIds.map { it.value })
        .map { it.toChatSettings() }
  }

  private fun save(chatSettings: ChatSettings): ChatSettings {
    val savedChatSettings =
        chatSettingsRepository.save(chatSettings.toDbChatSettings()).toChatSettings()
    // The event is handed to transactionUtils.afterCommit instead of being published at once, and
    // it carries the saved row's chat and profile IDs.
    transactionUtils.afterCommit {
      applicationEventPublisher.publishEvent(
          ChatSettingsChangedEvent(
              this, savedChatSettings.chatId, savedChatSettings.profileId))
    }
    return savedChatSettings
  }

  /**
   * Looks up by the composite chat/profile key; an empty Optional here makes muteChat start from
   * default ChatSettings.
   */
  private fun findByChatIdAndProfileId(
      chatId: ChatId,
      profileId: ProfileId,
  ): Optional<ChatSettings> =
      chatSettingsRepository.findById(DbChatProfileId(chatId, profileId)).map { it.toChatSettings() }
}
