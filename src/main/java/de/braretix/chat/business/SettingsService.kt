/*
 * Keeps mail settings for each profile, keyed by canonical id strings, and converts ProfileId both
 * ways. The single-profile flag update loads or creates one row. The batch date update fetches
 * existing rows in one query, updates them, creates rows for the rest, and saves all of them
 * together.
 */
package de.braretix.chat.business

import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.MailSettingsRepository
import de.braretix.chat.persistence.model.DbMailSettings
import de.braretix.chat.util.filterNotNullValues
import de.braretix.chat.util.mapToSet
import java.time.Instant
import java.util.Optional
import org.springframework.stereotype.Service

@Service
class SettingsService(private val mailSettingsRepository: MailSettingsRepository) {

	fun saveMailDeliverySetting(profileId: ProfileId, isMailDeliveryEnabled: Boolean) {
		// A missing row is created with the flag already set and no delivery date, so the apply
		// step only changes rows that were loaded.
		findByProfileId(profileId).orElse(DbMailSettings(profileId = profileId.toCanonicalId(), mailDeliveryEnabled = isMailDeliveryEnabled, lastMailDeliveryDate = null))
			.apply { mailDeliveryEnabled = isMailDeliveryEnabled }
			.let { mailSettingsRepository.save(it) }
	}

	fun saveMailDeliveryDates(profileIds: Set<ProfileId>, deliveryDate: Instant) {
		val existingDbSettings = findByProfileIds(profileIds)
		val updatedDbSettings = existingDbSettings.values.map { it.apply { lastMailDeliveryDate = deliveryDate } }
		val existingProfileIds = existingDbSettings.keys.mapToSet(ProfileId::fromCanonicalId)
		// Keys are mapped back to ProfileId so the subtraction compares like types: requesting {a,
		// b} when only a is stored leaves {b}.
		val newProfileIds = profileIds.minus(existingProfileIds)
		val newDbSettings = newProfileIds.map {
			DbMailSettings(
				profileId = it.toCanonicalId(),
				mailDeliveryEnabled = null,
				lastMailDeliveryDate = deliveryDate,
			)
		}
		mailSettingsRepository.saveAll(updatedDbSettings + newDbSettings)
	}

	/**
	 * Profiles with no row or a null flag are absent from the result.
	 */
	fun getMailDeliveryEnabledSettingsForProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> =
		findByProfileIds(profileIds)
			.mapKeys { (profileId, _) -> ProfileId.fromCanonicalId(profileId) }
			.mapValues { (_, setting) -> setting.mailDeliveryEnabled }
			.filterNotNullValues()

	private fun findByProfileId(profileId: ProfileId): Optional<DbMailSettings> =
		mailSettingsRepository.findById(profileId.toCanonicalId())

	private fun findByProfileIds(profileIds: Set<ProfileId>): Map<String, DbMailSettings> =
		mailSettingsRepository.findByProfileIds(profileIds.map { it.toCanonicalId() })
}
