/*
 * Adapts MobilePushNotificationSendService.prepareApnsPushNotifications to a plain function type,
 * so callers can pass it where a list-to-list function is expected.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileScheduledPushNotification

/**
 * Function reference to [MobilePushNotificationSendService.prepareApnsPushNotifications].
 */
internal class ApnsPushNotificationPreparer(private val service: MobilePushNotificationSendService) :
  (List<MobileScheduledPushNotification>) -> List<MobileScheduledPushNotification> {

  override fun invoke(pushNotifications: List<MobileScheduledPushNotification>) =
    service.prepareApnsPushNotifications(pushNotifications)
}
