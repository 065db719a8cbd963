/*
 * Registers permission client beans: a REST connector for the configured permission API URL, one
 * PermissionOffsetChecker, and Kafka producers for permission items and multi-role assignments.
 * Both producers share the qualified string KafkaCleaningProducer and the same offset checker
 * bean.
 */
package de.braretix.chat.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer
import de.braretix.permission.client.rest.JustPermissionRequestConnector
import io.micrometer.observation.annotation.Observed
import java.time.Clock
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class PermissionConfiguration {
	/**
	 * The connector gets its own RestTemplate built from the injected builder when this bean is
	 * created.
	 */
	@Observed
	@Bean
	fun permissionRequestConnector(
		@Value("\${just.permission.api.url}")
		permissionApiUrl: String,
		restTemplateBuilder: RestTemplateBuilder
	) = JustPermissionRequestConnector(permissionApiUrl, restTemplateBuilder.build())

	/**
	 * This single instance is injected into both producers below.
	 */
	@Bean
	fun permissionOffsetChecker() = PermissionOffsetChecker()

	/**
	 * The clock is created here with the JVM default zone rather than taken from a Clock bean.
	 */
	@Bean
	fun permissionItemProducer(
		@Qualifier("KAFKA_STRING_PRODUCER")
		kafkaProducer: KafkaCleaningProducer<String, String>,
		permissionOffsetChecker: PermissionOffsetChecker
	): PermissionItemKafkaProducer =
		PermissionItemKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())

	@Bean
	fun multiRoleAssignmentKafkaProducer(
		@Qualifier("KAFKA_STRING_PRODUCER")
		kafkaProducer: KafkaCleaningProducer<String, String>,
		permissionOffsetChecker: PermissionOffsetChecker
	): MultiRoleAssignmentKafkaProducer =
		MultiRoleAssignmentKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())
}
