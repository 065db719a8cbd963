/*
 * Binds the "just.common.license" property and publishes a JustLicenseChangedEvent each time the
 * value actually changes.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Configuration

@ConfigurationProperties(prefix = "just.common")
@Configuration
class CommonConfigProperties(
  private val applicationEventPublisher: ApplicationEventPublisher?
) {
  var license: String? = null
    set(value) {
      // Equal values are ignored, so no event fires. With no publisher, the new value is still
      // stored but nothing is published.
      if (field == value) {
        return
      }
      field = value
      applicationEventPublisher?.publishEvent(JustLicenseChangedEvent(this))
    }
}
