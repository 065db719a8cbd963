/*
 * Sets up application-wide beans: the clock, JPA auditing timestamps, the task scheduler and
 * localized messages. JPA auditing looks up the date provider bean by name, and that provider
 * reads from the same clock the application injects.
 */
package de.braretix.chat.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.data.auditing.DateTimeProvider
import org.springframework.data.jpa.repository.config.EnableJpaAuditing
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import java.time.Clock
import java.util.Locale
import java.util.Optional

@Configuration
@EnableAsync
@EnableJpaAuditing(
    dateTimeProviderRef = "jpaDateTimeProvider",
)
class ApplicationConfiguration {

    @Bean
    fun clock(): Clock {
        // Other beans, such as the auditing provider below, take their time from this one
        // instance.
        return ClockWithMillisecondPrecision()
    }

    @Bean
    fun jpaDateTimeProvider(clock: Clock): DateTimeProvider {
        // Every audit timestamp is the clock's current instant at the moment of writing.
        return DateTimeProvider { Optional.of(clock.instant()) }
    }

    @Bean("taskScheduler")
    fun defaultTaskScheduler(): TaskScheduler {
        return ThreadPoolTaskScheduler().apply {
            // Scheduled and async work share six threads.
            poolSize = 6
        }
    }

    @Bean
    fun resourceBundleMessageSource(): ResourceBundleMessageSource {
        return ResourceBundleMessageSource().apply {
            setBasenames(RESOURCE_BUNDLE)
            setDefaultEncoding("UTF-8")
            // With system-locale fallback off, a missing translation resolves to the English
            // default instead of the server's locale.
            setFallbackToSystemLocale(false)

            setDefaultLocale(DEFAULT_LOCALE)
            // An unknown message code is returned as the text itself instead of raising an
            // exception.
            setUseCodeAsDefaultMessage(true)
        }
    }

    companion object {
        private const val RESOURCE_BUNDLE = "localization/chat"
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
        val SUPPORTED_LOCALES: List<Locale> = listOf(Locale.GERMAN, Locale.ENGLISH)
    }
}
