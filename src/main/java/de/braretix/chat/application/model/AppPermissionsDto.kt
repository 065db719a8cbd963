/*
 * App-wide chat creation and message-editing permissions, including an edit time limit in seconds.
 */
package de.braretix.chat.application.model

data class AppPermissionsDto(
  val createOneOnOneChat: Boolean,
  val createMultiUserChat: Boolean,
  val editChatMessages: Boolean,
  val editChatMessagesForMaximumSeconds: Long,
)
