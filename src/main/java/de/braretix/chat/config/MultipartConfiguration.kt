package de.braretix.chat.config

import jakarta.annotation.Nonnull
import jakarta.servlet.MultipartConfigElement
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Stellt eine Implementierung für [MultipartConfigElement] bereit, die Properties aus der Chat-Backend-Konfiguration verwendet.
 *
 * @param multipartProperties            Das SpringBoot-defaultzugrfiff auf [MultipartProperties]. (Ist als @ConfigurationProperties-Externalisiert)
 * @param driveFileUploadConfigProperties Zentraler zugriff auf Chatbackend spezifische Properties (Ist als @ConfigurationProperties modelliert)
 */
@Configuration
class MultipartConfiguration(
	private val multipartProperties: MultipartProperties,
	private val driveFileUploadConfigProperties: DriveFileUploadConfigProperties
) {

	/**
	 * [MultipartConfigElement] Implementierung, die mit Spring Cloud Refresh Scopes funktioniert.
	 */
	@Bean
	@RefreshScope
	@Nonnull
	fun multipartConfigElement(): MultipartConfigElement {
		// Location and file size threshold come from Spring Boot's multipart properties, but the
		// max file size comes from the drive upload properties. With @RefreshScope the element is
		// rebuilt on refresh and picks up the current upload limit.
		val multipartConfigElement = multipartProperties.createMultipartConfig()
		return UpdatableMultipartConfigElement(
			multipartConfigElement.location,
			driveFileUploadConfigProperties.getUploadMaxFileSize(),
			multipartConfigElement.fileSizeThreshold
		)
	}
}
