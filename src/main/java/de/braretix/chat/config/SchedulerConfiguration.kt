/*
 * Enables Spring scheduled tasks only when service.cluster-position equals PRIMARY, so other
 * nodes, or nodes lacking the property, run none.
 */
package de.braretix.chat.config

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = ["service.cluster-position"], havingValue = "PRIMARY")
class SchedulerConfiguration
