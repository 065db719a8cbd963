// Stand-in for the maker's library de.braretix.pushnotification.client (model.PushNotificationResults).
package de.braretix.pushnotification.client.model

data class PushNotificationResults(val results: List<PushNotificationResult>)

/** [id]: the value of the push's MobilePushNotification.Id. */
data class PushNotificationResult(val id: String, val status: Status) {
    enum class Status { OK, INVALID_TOKEN, FAILED }
}
