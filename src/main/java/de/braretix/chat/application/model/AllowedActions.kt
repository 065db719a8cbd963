/*
 * Bundles boolean flags for which chat actions are permitted.
 */
package de.braretix.chat.application.model

data class AllowedActions(
  val editParticipants: Boolean,
  val editParticipantsNoManager: Boolean,
  val editTitle: Boolean,
  val editIcon: Boolean,
  val deleteChat: Boolean,
  val postMessage: Boolean,
) {
  companion object {
    /**
     * Preset for one-on-one chats: messages may be posted and the chat deleted, but participants,
     * title and icon stay fixed.
     */
    val DEFAULT_ONE_ON_ONE_ALLOWED_ACTIONS = AllowedActions(
      editParticipants = false,
      editParticipantsNoManager = false,
      editTitle = false,
      editIcon = false,
      deleteChat = true,
      postMessage = true,
    )
  }
}
