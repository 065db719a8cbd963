/*
 * Exposes maintenance and lookup operations under /internal, and every endpoint hands its work
 * straight to one application service or producer. The swagger @Hidden annotation keeps these
 * routes out of the generated OpenAPI description. The settings endpoints take plain Long person
 * ids and wrap them as ProfileId before calling the settings service. The bulk lookup then unwraps
 * the result keys back to Long, so callers only deal with numbers.
 */
package de.braretix.chat.controller

import de.braretix.chat.application.PermissionApplicationService
import de.braretix.chat.application.SettingsApplicationService
import de.braretix.chat.application.XmppApplicationService
import de.braretix.chat.kafka.DriveItemIdProducer
import de.braretix.chat.mobile.service.MobileApplicationService
import de.braretix.chat.model.ProfileId
import de.braretix.chat.search.SolrIndexService
import de.braretix.chat.util.mapToSet

import io.swagger.v3.oas.annotations.Hidden

import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal")
@Hidden
class InternalController(
    private val permissionApplicationService: PermissionApplicationService,
    private val xmppApplicationService: XmppApplicationService,
    private val solrIndexService: SolrIndexService,
    private val settingsApplicationService: SettingsApplicationService,
    private val mobileApplicationService: MobileApplicationService,
    private val driveItemIdProducer: DriveItemIdProducer,
    @Value("\${just.version}") private val justVersion: String
) {

    @GetMapping("just/version")
    fun justVersion(): String = justVersion

    @PostMapping("publish/permissions")
    fun publishAllPermissions() {
        permissionApplicationService.republishPermissions()
    }

    @PostMapping("drive/syncChatItems")
    fun syncDriveChatItems() {
        driveItemIdProducer.syncChatItems()
    }

    @PostMapping("xmpp/resyncChatNodes")
    fun clearAndSyncChatNodes() {
        xmppApplicationService.clearAndSyncChatNodes()
    }

    @PostMapping("search/reindexChatCore")
    fun reindexChatCore() {
        solrIndexService.reindexChatCore()
    }

    /**
     * Each id is wrapped as ProfileId through mapToSet before the lookup. Mapping the result keys
     * back to Long means a request body of [5] is answered as {5: true} or {5: false}, never with
     * wrapped keys.
     */
    @PostMapping("settings/chatNotifications")
    fun getChatNotifications(@RequestBody personIds: List<Long>): Map<Long, Boolean> =
        settingsApplicationService.getMailDeliveryEnabledSettingsForProfileIds(personIds.mapToSet(::ProfileId))
            .mapKeys { it.key.value }

    /**
     * The enable and disable endpoints write the same mail-delivery setting and differ only in the
     * boolean they pass.
     */
    @PostMapping("settings/chatNotifications/{personId}/enable")
    fun enableChatNotifications(@PathVariable("personId") personId: Long) {
        settingsApplicationService.saveMailDeliveryEnabledSettingForProfile(ProfileId(personId), true)
    }

    @PostMapping("settings/chatNotifications/{personId}/disable")
    fun disableChatNotifications(@PathVariable("personId") personId: Long) {
        settingsApplicationService.saveMailDeliveryEnabledSettingForProfile(ProfileId(personId), false)
    }

    /**
     * Unlike the settings endpoints, ids arrive already bound as ProfileId and the result stays
     * keyed by ProfileId. toSet removes duplicate ids before the service is called.
     */
    @PostMapping("messages/unread/ios")
    fun getIosUnreadMessageCounts(@RequestBody profileIds: List<ProfileId>): Map<ProfileId, Long> =
        mobileApplicationService.getIosUnreadMessageCounts(profileIds.toSet())
}
