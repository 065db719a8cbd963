/*
 * Builds an in-memory table of mobile settings once, at construction, stamping each entry with the
 * injected clock's instant. Clients read either all settings or only those modified after a given
 * instant. Boolean and Long overloads convert their values to strings, so every value is stored as
 * text.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.mobile.model.MobileSetting
import de.braretix.chat.mobile.model.MobileSetting.SettingId.EDIT_CHAT_MESSAGE_MAX_SECONDS
import de.braretix.chat.mobile.model.MobileSetting.SettingId.JUCO_VERSION
import de.braretix.chat.mobile.model.MobileSetting.SettingId.MULTI_USER_CHAT_ICONS
import de.braretix.chat.mobile.model.MobileSetting.SettingId.MULTI_USER_CHAT_ICON_PREVIEW
import de.braretix.chat.mobile.model.MobileSetting.SettingId.REACT
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

@Service
class MobileSettingsService(
    private val clock: Clock,
    @Value("\${just.chat.toggles.editChatMessages:true}") private val editChatMessagesEnabled: Boolean,
) {
    /**
     * Each SettingId holds at most one entry, and setting the same id again replaces the earlier
     * one.
     */
    private val settingsMap = ConcurrentHashMap<MobileSetting.SettingId, MobileSetting>(
        MobileSetting.SettingId.entries.size
    )

    init {
        set(JUCO_VERSION, "25.6.14-4590")
        set(EDIT_CHAT_MESSAGE_MAX_SECONDS, if (editChatMessagesEnabled) 300L else Long.MIN_VALUE)
        setEnabled(REACT)
        setEnabled(MULTI_USER_CHAT_ICONS)
        setEnabled(MULTI_USER_CHAT_ICON_PREVIEW)
    }

    fun getSettings() = settingsMap.values.toList()

    /**
     * isAfter is strict, so a setting modified exactly at since is left out. Because all values
     * are set during init, an instant before construction returns every setting.
     */
    fun getSettingsUpdates(since: Instant) = getSettings().filter { it.modifyDate.isAfter(since) }

    private fun set(id: MobileSetting.SettingId, value: String) {
        // The clock is read once per setting, so entries set in init can carry slightly different
        // timestamps.
        val instant = clock.instant()

        settingsMap[id] = MobileSetting(
            id = id,
            value = value,
            modifyDate = instant
        )
    }

    private fun set(id: MobileSetting.SettingId, value: Boolean) = set(id, value.toString())

    private fun set(id: MobileSetting.SettingId, value: Long) = set(id, value.toString())

    /**
     * Stores the string "true".
     */
    private fun setEnabled(id: MobileSetting.SettingId) = set(id, true)
}
