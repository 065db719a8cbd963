/*
 * Adapts MobilePushNotificationSendService.sendPushNotifications to a plain function type, so
 * callers can pass it where a list-to-SendResult function is expected.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileScheduledPushNotification

/**
 * Function reference to [MobilePushNotificationSendService.sendPushNotifications].
 */
internal class PushNotificationSender(private val service: MobilePushNotificationSendService) :
  (List<MobileScheduledPushNotification>) -> MobilePushNotificationSendService.SendResult {

  override fun invoke(pushNotifications: List<MobileScheduledPushNotification>) =
    service.sendPushNotifications(pushNotifications)

}
