/*
 * Binds the "just.chat" properties: a retention period in days, a mail cron expression and a
 * default email-notification flag. Assigning a different mailCron value runs every listener
 * registered through addMailCronListener, in registration order.
 */
package de.braretix.chat.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import java.time.Duration

@ConfigurationProperties(prefix = "just.chat")
@Configuration
class ChatConfigProperties {
  private var cleanupAfter: String? = null

  var mailCron: String? = null
    set(expression) {
      // Assigning the same expression again does nothing, so listeners fire only on a real change.
      if (field == expression) {
        return
      }
      field = expression
      mailCronListeners.forEach { it() }
    }
  /**
   * Listeners are only ever added, never removed.
   */
  private val mailCronListeners = mutableListOf<() -> Unit>()

  private var defaultEmailNotificationEnabled: Boolean? = null

  fun getCleanupAfter(): Duration {
    // The text is read as a number of days, so "30" gives 30 days. Null gives 90 days, and a
    // non-numeric value throws NumberFormatException when read.
    return cleanupAfter?.toLong()?.let { Duration.ofDays(it) } ?: DEFAULT_CLEANUP_AFTER
  }

  fun setCleanupAfter(days: String?) {
    cleanupAfter = days
  }

  fun addMailCronListener(listener: () -> Unit) {
    mailCronListeners.add(listener)
  }

  /**
   * An unset flag reads as false.
   */
  fun getDefaultEmailNotificationEnabled(): Boolean = defaultEmailNotificationEnabled ?: false

  fun setDefaultEmailNotificationEnabled(value: Boolean?) {
    defaultEmailNotificationEnabled = value
  }

  companion object {
    private val DEFAULT_CLEANUP_AFTER: Duration = Duration.ofDays(90)
  }
}
