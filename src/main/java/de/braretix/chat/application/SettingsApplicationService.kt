/*
 * Passes reads and writes of a profile's mail delivery switch straight to SettingsService, which
 * decides storage and defaults.
 */
package de.braretix.chat.application

import de.braretix.chat.business.SettingsService
import de.braretix.chat.model.ProfileId
import org.springframework.stereotype.Service

@Service
class SettingsApplicationService(private val settingsService: SettingsService) {

    /** The explicit mail delivery settings; profiles without one are missing. */
    fun getMailDeliveryEnabledSettingsForProfileIds(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> =
        settingsService.getMailDeliveryEnabledSettingsForProfileIds(profileIds)

    fun saveMailDeliveryEnabledSettingForProfile(profileId: ProfileId, enabled: Boolean) =
        settingsService.saveMailDeliverySetting(profileId, enabled)
}
