// Stand-in for the maker's library de.braretix.notificationclient (NotificationProducer).
package de.braretix.notificationclient

import de.braretix.notificationclient.model.Notification

interface NotificationProducer {
    fun dispatchNotification(notification: Notification)
}
