/*
 * Converts business-layer control events into a transport object holding a fresh random id, the
 * chat id, a type tag and a key-value payload. The type tag and the payload come from two separate
 * matches on the event's subtype. getControlMessageType's when has no else branch, so a new
 * ControlMessage subtype will not compile until it is mapped there. getPayload instead falls back
 * to an empty map for any subtype it does not list.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.business.model.ControlMessage.AddedToChat
import de.braretix.chat.business.model.ControlMessage.ChatIconChanged
import de.braretix.chat.business.model.ControlMessage.ChatMarkedAsRead
import de.braretix.chat.business.model.ControlMessage.ChatMarkedAsUnread
import de.braretix.chat.business.model.ControlMessage.ChatSettingsChanged
import de.braretix.chat.business.model.ControlMessage.ChatTitleChanged
import de.braretix.chat.business.model.ControlMessage.LoadMessage
import de.braretix.chat.business.model.ControlMessage.ParticipantsUpdated
import de.braretix.chat.business.model.ControlMessage.RemovedFromChat
import de.braretix.chat.business.model.ControlMessage.UpdatedMessage
import de.braretix.chat.model.ChatId
import java.util.UUID

data class ControlMessageDto(
  val id: UUID,
  val chatId: ChatId,
  val controlMessageType: Companion.ControlMessageType,
  val payload: Map<String, Any?>,
) {
  /**
   * Same fixed value for every instance; because it is a computed getter rather than a constructor
   * parameter, it takes no part in equals, hashCode or copy.
   */
  val messageType: String
    get() = MESSAGE_TYPE

  companion object {

    private const val MESSAGE_TYPE = "CONTROL_MESSAGE"

    /**
     * Each call generates a new random id, so converting the same event twice yields two DTOs that
     * are not equal.
     */
    fun ControlMessage.toControlMessageDto(): ControlMessageDto {
      return ControlMessageDto(UUID.randomUUID(),
        chatId,
        getControlMessageType(this),
        getPayload(this))
    }

    private fun getControlMessageType(message: ControlMessage): ControlMessageType {
      return when (message) {
        is AddedToChat -> ControlMessageType.ADDED_TO_CHAT
        is RemovedFromChat -> ControlMessageType.REMOVED_FROM_CHAT
        is LoadMessage -> ControlMessageType.LOAD_MESSAGE
        is ChatMarkedAsRead -> ControlMessageType.CHAT_MARKED_AS_READ
        is ChatMarkedAsUnread -> ControlMessageType.CHAT_MARKED_AS_UNREAD
        is ChatSettingsChanged -> ControlMessageType.CHAT_SETTINGS_CHANGED
        is ChatTitleChanged -> ControlMessageType.CHAT_TITLE_CHANGED
        is ChatIconChanged -> ControlMessageType.CHAT_ICON_CHANGED
        is ParticipantsUpdated -> ControlMessageType.PARTICIPANTS_UPDATED
        is UpdatedMessage -> ControlMessageType.UPDATED_MESSAGE
      }
    }

    /**
     * Only three subtypes carry data, each under a single key; for example, a LoadMessage yields a
     * map with one entry, chatMessageId, and all other subtypes get an empty map.
     */
    private fun getPayload(message: ControlMessage): Map<String, Any?> {
      return when (message) {
        is LoadMessage -> mapOf(Pair("chatMessageId", message.chatMessageId))
        is UpdatedMessage -> mapOf(Pair("chatMessage", message.chatMessage))
        is ChatMarkedAsRead -> mapOf(Pair("readDate", message.readDate))
        else -> mapOf()
      }
    }

    enum class ControlMessageType {
      ADDED_TO_CHAT,
      REMOVED_FROM_CHAT,
      LOAD_MESSAGE,
      CHAT_MARKED_AS_READ,
      CHAT_MARKED_AS_UNREAD,
      CHAT_SETTINGS_CHANGED,
      CHAT_TITLE_CHANGED,
      CHAT_ICON_CHANGED,
      PARTICIPANTS_UPDATED,
      UPDATED_MESSAGE,
    }
  }
}
