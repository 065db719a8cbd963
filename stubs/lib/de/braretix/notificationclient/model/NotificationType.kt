// Stand-in for the maker's library de.braretix.notificationclient (model.NotificationType).
package de.braretix.notificationclient.model

enum class NotificationType { CONVERSATION_DELETED }
