/*
 * Spring application event with no data beyond its source.
 */
package de.braretix.chat.business.model.event

import org.springframework.context.ApplicationEvent

class JustLicenseChangedEvent(source: Any) : ApplicationEvent(source)
