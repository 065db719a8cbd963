package de.braretix.chat.config

import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.service.JunoRestClientService
import de.braretix.chat.mobile.service.MobilePushNotificationSendService
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.chat.mobile.util.MobilePushEncryption
import de.braretix.chat.mobile.util.mobilePushEncryption
import java.time.Clock
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler

/**
 * Mobile Konfiguration für das Chat-Backend.
 *
 * Erstellt die für Apple und Google Push basierenden Services.
 */
@Configuration
class MobileConfiguration {

	/**
	 * Each platform gets its own send service, Juno client, single-thread scheduler and separate
	 * repository instance. Several beans share the types JunoRestClientService and TaskScheduler,
	 * so the parameter names decide that the APNS beans are injected here.
	 */
	@Bean
	fun mobileApnsSendService(
		mobilePushTokenService: MobilePushTokenService,
		chatReadDateService: ChatReadDateService,
		junoApnsRestClient: JunoRestClientService,
		mobileApnsTaskScheduler: TaskScheduler,
		clock: Clock
	): MobilePushNotificationSendService = MobilePushNotificationSendService(
		mobilePushTokenService,
		chatReadDateService,
		junoApnsRestClient,
		mobileApnsTaskScheduler,
		MobileScheduledPushNotificationRepository(),
		clock
	)

	/**
	 * Wired like the APNS service, but the parameter names pick the FCM client and scheduler. Only
	 * the token service, read date service and clock are shared between the two.
	 */
	@Bean
	fun mobileFcmSendService(
		mobilePushTokenService: MobilePushTokenService,
		chatReadDateService: ChatReadDateService,
		junoFcmRestClient: JunoRestClientService,
		mobileFcmTaskScheduler: TaskScheduler,
		clock: Clock
	): MobilePushNotificationSendService = MobilePushNotificationSendService(
		mobilePushTokenService,
		chatReadDateService,
		junoFcmRestClient,
		mobileFcmTaskScheduler,
		MobileScheduledPushNotificationRepository(),
		clock
	)

	/**
	 * Task Scheduler speziell für Push-Nachrichten an Apple-Geräte über APNS.
	 */
	@Bean
	fun mobileApnsTaskScheduler(): TaskScheduler = ThreadPoolTaskScheduler().apply {
		// Benötigt lediglich einen Thread, um Push Notifications zu verschicken
		poolSize = 1
	}

	/**
	 * Task Scheduler speziell für Push-Nachrichten an Android-Geräte über FCM.
	 */
	@Bean
	fun mobileFcmTaskScheduler(): TaskScheduler = ThreadPoolTaskScheduler().apply {
		// Benötigt lediglich einen Thread, um Push Notifications zu verschicken
		poolSize = 1
	}

	/**
	 * Registers the top-level mobilePushEncryption value as a bean so it can be injected.
	 */
	@Bean
	fun mobilePushEncryption(): MobilePushEncryption = mobilePushEncryption
}
