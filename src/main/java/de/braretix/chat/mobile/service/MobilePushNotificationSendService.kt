/*
 * Event listeners turn each new chat message and each read date change into rows of
 * MobileScheduledPushNotificationRepository, and a task started after injection sends the rows
 * that are due. A new message waits NEW_CHAT_MESSAGE_DELAY for each recipient token, and a read
 * date change within that time rewrites the reader's pending pushes for the chat into chat
 * updates. Sending sorts the per-push statuses returned by the Juno client: delivered rows and
 * those of invalid tokens are deleted, and the rest are retried with doubling delays or dropped.
 * Read-then-write steps on the rows share one lock, and deletes and retries skip rows that changed
 * during the call.
 */
package de.braretix.chat.mobile.service

import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatReadDateService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ChatSettingsService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.teaserMessage
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatReadDateChangedEvent
import de.braretix.chat.exception.JunoLoginException
import de.braretix.chat.mobile.model.MobileChatType
import de.braretix.chat.mobile.model.MobileChatType.Companion.toMobileChatType
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobilePlatform
import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.mobile.model.MobilePushNotification.ApnsChatUpdate
import de.braretix.chat.mobile.model.MobilePushNotification.ApnsNewChatMessage
import de.braretix.chat.mobile.model.MobilePushNotification.FcmChatUpdate
import de.braretix.chat.mobile.model.MobilePushNotification.FcmNewChatMessage
import de.braretix.chat.mobile.model.MobilePushToken
import de.braretix.chat.mobile.model.MobileScheduledPushNotification
import de.braretix.chat.mobile.persistence.MobileScheduledPushNotificationRepository
import de.braretix.chat.mobile.util.mobilePushEncryption
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.util.mapToSet
import de.braretix.pushnotification.client.model.PushNotificationResult
import jakarta.annotation.PostConstruct
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.event.EventListener
import org.springframework.scheduling.TaskScheduler
import java.time.Clock
import java.time.Duration

/**
 * Schedules push notifications for new chat messages and read chats, and sends them through Juno. One instance
 * sends to iOS devices through the APNS gateway client, one to Android devices through the FCM one.
 */
class MobilePushNotificationSendService(
    private val mobilePushTokenService: MobilePushTokenService,
    private val chatReadDateService: ChatReadDateService,
    private val junoRestClient: JunoRestClientService,
    private val taskScheduler: TaskScheduler,
    private val scheduledPushes: MobileScheduledPushNotificationRepository,
    private val clock: Clock,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(MobilePushNotificationSendService::class.java)

        /**
         * The pause between the end of one process run and the start of the next, as
         * scheduleWithFixedDelay measures it.
         */
        private val PROCESS_DELAY = Duration.ofSeconds(2)

        // time in which reading the chat turns the pending push into a chat update
        private val NEW_CHAT_MESSAGE_DELAY = Duration.ofSeconds(3)
        /**
         * The base retry delay, doubled for each earlier retry: retry counts 0, 1 and 4 give 30 s,
         * 60 s and 480 s.
         */
        private val RETRY_DELAY = Duration.ofSeconds(30)
        /**
         * A push whose retry count has reached this value is dropped instead of rescheduled, so
         * only counts 0 to 4 are retried.
         */
        private const val MAX_RETRY_COUNT = 5
        /**
         * Due pushes are prepared and sent in chunks of at most this many; for example, 250 due
         * pushes make chunks of 100, 100 and 50.
         */
        private const val BATCH_SIZE = 100
    }

    /**
     * These services arrive by field injection after construction, so they must not be used from
     * the constructor or from eager property initializers; platform is lazy for the same reason.
     */
    @Autowired
    private lateinit var chatService: ChatService

    @Autowired
    private lateinit var chatParticipantService: ChatParticipantService

    @Autowired
    private lateinit var chatSettingsService: ChatSettingsService

    @Autowired
    private lateinit var chatMessageService: ChatMessageService

    @Autowired
    private lateinit var chatLocalizationService: ChatLocalizationService

    @Autowired
    private lateinit var profileService: ProfileService

    /**
     * The qualifier selects the APNS client bean, which is compared with junoRestClient to decide
     * this instance's platform.
     */
    @Autowired
    @Qualifier("junoApnsRestClient")
    private lateinit var junoApnsRestClient: JunoRestClientService

    /** Guards the changes of scheduled pushes that read them first. */
    private val lock = Any()

    /** The platform of the tokens this instance sends to, given by its Juno gateway client. */
    internal val platform by lazy {
        // This compares references, not equals: the instance whose send client is the very APNS
        // client bean sends to iOS, and every other instance sends to Android.
        if (junoRestClient === junoApnsRestClient) MobilePlatform.IOS else MobilePlatform.ANDROID
    }

    /**
     * Holds the last fatal login exception logged at error level. The comparison is by identity,
     * so a repeatedly thrown identical instance is logged once while a new instance is logged
     * again; the field is volatile because scheduler threads read and write it.
     */
    @Volatile
    private var loggedFatalLoginError: JunoLoginException? = null

    @PostConstruct
    fun start() {
        // Runs after field injection. With a fixed delay, the next run starts only after the
        // previous one ends, so runs of this instance never overlap.
        taskScheduler.scheduleWithFixedDelay({ process() }, PROCESS_DELAY)
    }

    @EventListener
    fun onChatMessageCreated(event: ChatMessageCreatedEvent) {
        // Exceptions are logged and swallowed, so a failed schedule does not propagate back to the
        // code that published the event.
        try {
            scheduleNewChatMessage(event.chatMessage)
        } catch (e: Exception) {
            LOG.warn("Could not schedule {} push notifications for message {}", platform, event.chatMessage.id, e)
        }
    }

    @EventListener
    fun onChatReadDateChanged(event: ChatReadDateChangedEvent) {
        try {
            // A failure here costs only this reader's chat updates and is logged with the profile
            // id.
            scheduleChatUpdate(event.chatId, event.profileId)
        } catch (e: Exception) {
            LOG.warn("Could not schedule {} chat update pushes for {}", platform, event.profileId, e)
        }
    }

    /**
     * Takes the pushes due at the clock's current instant and handles them chunk by chunk. An
     * exception ends the run, and chunks not yet reached stay stored for a later run.
     */
    internal fun process() {
        try {
            scheduledPushes.findDue(clock.instant()).chunked(BATCH_SIZE).forEach { pushes ->
                val result = pushes
                    .let(ApnsPushNotificationPreparer(this))
                    .let(PushNotificationSender(this))
                LOG.debug("Processed {} push notifications: {}", platform, result)
            }
        } catch (e: Exception) {
            LOG.error("Processing the {} push notifications failed", platform, e)
        }
    }

    /** Encrypts the content of APNS new-message pushes whose token has a public key. */
    internal fun prepareApnsPushNotifications(
        pushes: List<MobileScheduledPushNotification>,
    ): List<MobileScheduledPushNotification> {
        // Only APNS new-message pushes without encrypted content need work; when there are none,
        // the list is returned as it is.
        val unencrypted = pushes.mapNotNull { it.pushNotification as? ApnsNewChatMessage }
            .filter { it.encryptedContent == null }
        if (unencrypted.isEmpty()) {
            return pushes
        }
        // Public keys come from those users' iOS tokens that have one, keyed by token string; if a
        // token string appears twice, the last key wins.
        val publicKeys = mobilePushTokenService.findByProfileIds(unencrypted.mapToSet { it.userId }).values.flatten()
            .filter { it.mobilePlatform == MobilePlatform.IOS && it.publicKey != null }
            .associate { MobilePushNotification.Token(it.token) to it.publicKey!! }
        if (publicKeys.isEmpty()) {
            return pushes
        }
        // in multi-user chats the title is the chat's, the subtitle names the author
        val authorNames = profileService.findByIds(
            unencrypted.filter { it.chatType == MobileChatType.MULTI_USER_CHAT }.mapToSet { it.authorUserId }
        ).mapValues { it.value.fullName }
        // Each push keeps its place in the list. It is encrypted only if it is a NewChatMessage
        // row holding an unencrypted APNS push whose token has a key; authorNames has no entry for
        // other chat types, so their subtitle is null.
        return pushes.map { scheduledPush ->
            val push = scheduledPush.pushNotification
            val publicKey = publicKeys[push.token]
            if (scheduledPush is MobileScheduledPushNotification.NewChatMessage && push is ApnsNewChatMessage &&
                push.encryptedContent == null && publicKey != null
            ) {
                scheduledPush.encrypted(push, publicKey, authorNames[push.authorUserId])
            } else {
                scheduledPush
            }
        }
    }

    /** Sends the pushes through Juno; sent ones and those of invalid tokens are removed, failed ones retried. */
    internal fun sendPushNotifications(pushes: List<MobileScheduledPushNotification>): SendResult {
        // An empty list returns all-zero counts without calling the client.
        if (pushes.isEmpty()) {
            return SendResult()
        }
        // Statuses are keyed by result id, which is matched below against the string form of each
        // push's id value.
        val statuses = try {
            junoRestClient.sendPushNotifications(pushes.map { it.pushNotification })
                .results.associate { it.id to it.status }
        } catch (e: JunoLoginException) {
            // Every push of the call counts as failed, even when the licence is refused, so all of
            // them go through retryOrDrop.
            logLoginError(e)
            return retryOrDrop(pushes)
        } catch (e: Exception) {
            LOG.warn("Sending {} {} push notifications failed, retrying later", pushes.size, platform, e)
            return retryOrDrop(pushes)
        }
        // A push with no result counts as FAILED. For example, three pushes with statuses OK,
        // INVALID_TOKEN and none give sent 1, invalidTokens 1 and one push for retryOrDrop.
        val pushesByStatus = pushes.groupBy { statuses[it.id.value.toString()] ?: PushNotificationResult.Status.FAILED }
        val sent = pushesByStatus[PushNotificationResult.Status.OK].orEmpty()
        val invalidTokens = pushesByStatus[PushNotificationResult.Status.INVALID_TOKEN].orEmpty()
        // Only rows still stored unchanged are deleted, so a row rewritten while the client was
        // called stays scheduled.
        synchronized(lock) {
            scheduledPushes.deleteAll(unchanged(sent + invalidTokens).map { it.id })
        }
        if (invalidTokens.isNotEmpty()) {
            // Tokens reported invalid are deleted through the token service by their push token
            // ids.
            mobilePushTokenService.deletePushTokens(invalidTokens.mapToSet { it.pushTokenId })
        }
        // The sent and invalidTokens counts also include rows that were kept because they had
        // changed.
        return retryOrDrop(pushesByStatus[PushNotificationResult.Status.FAILED].orEmpty())
            .copy(sent = sent.size, invalidTokens = invalidTokens.size)
    }

    /** The pushes that were not replaced (e.g. by a chat update) while they were being sent. */
    private fun unchanged(pushes: List<MobileScheduledPushNotification>): List<MobileScheduledPushNotification> {
        // Reads every stored push, not only the given ones; a push that is no longer stored is
        // left out of the result.
        val current = scheduledPushes.findAll().associateBy { it.id }
        return pushes.filter { push ->
            current[push.id]?.let { it.javaClass == push.javaClass && it.retryCount == push.retryCount } == true
        }
    }

    /**
     * Counts from one send call; retried and dropped come from retryOrDrop and cover only pushes
     * that were still stored unchanged.
     */
    data class SendResult(
        val sent: Int = 0,
        val invalidTokens: Int = 0,
        val retried: Int = 0,
        val dropped: Int = 0,
    )

    private fun scheduleNewChatMessage(message: ChatMessage) {
        /**
         * Recipients are the chat's participants without the author, limited to those with tokens
         * of this platform.
         */
        val tokens = findTokens(chatParticipantService.getProfileIdsOfChat(message.chatId) - message.author)
        /**
         * Returns before any settings or chat lookup when no recipient has a token of this
         * platform.
         */
        if (tokens.isEmpty()) {
            return
        }
        /**
         * Settings are fetched only for recipients with tokens; muted recipients get no push at
         * all.
         */
        val muted = chatSettingsService.getSettingsForChat(message.chatId, tokens.keys).filterValues { it.muted }.keys
        /**
         * If the chat is not found, nothing is scheduled.
         */
        val chat = chatService.findById(message.chatId) ?: return
        /**
         * The author's profile may be missing; APNS titles then fall back to empty and the image
         * id is built from null.
         */
        val author = profileService.findByIds(setOf(message.author))[message.author]
        /**
         * One instant serves all rows of this message, and each row becomes due
         * NEW_CHAT_MESSAGE_DELAY later.
         */
        val now = clock.instant()
        (tokens - muted).forEach { (profileId, profileTokens) ->
            val pushes = when (platform) {
                MobilePlatform.IOS -> apnsNewChatMessages(message, chat, author, profileId, profileTokens)
                MobilePlatform.ANDROID -> fcmNewChatMessages(profileId, profileTokens)
            }
            // Rows are saved per recipient, so an exception for a later recipient leaves the rows
            // of earlier recipients scheduled.
            scheduledPushes.saveAll(pushes.map { MobileScheduledPushNotification(it, now, now + NEW_CHAT_MESSAGE_DELAY) })
        }
    }

    private fun apnsNewChatMessages(
        message: ChatMessage,
        chat: Chat,
        author: Profile?,
        profileId: ProfileId,
        tokens: List<MobilePushToken>,
    ): List<ApnsNewChatMessage> {
        // The unread count is the recipient's total over all chats; it is computed once and shared
        // by all of the recipient's tokens.
        val unreadMessageCount = chatReadDateService.getUnreadMessageCount(profileId).toInt()
        // A missing permission entry for the chat means posting is not allowed; otherwise the
        // order of PermissionType decides, and WRITER or higher allows it.
        val isPostMessageAllowed = chatParticipantService.getPermissionTypes(setOf(chat.id), profileId)[chat.id]
            ?.let { it >= PermissionType.WRITER } ?: false
        // The title is a non-null multi-user chat title; otherwise it is the author's full name,
        // or empty if the author is unknown.
        val title = (chat as? MultiUserChat)?.title ?: author?.fullName.orEmpty()
        // Pushes are built per token because a non-user message's body is localized in that
        // token's locale; user messages use their teaser instead.
        return tokens.map { token ->
            ApnsNewChatMessage(
                token = MobilePushNotification.Token(token.token),
                userId = profileId,
                authorUserId = message.author,
                authorImageId = MobileImageId.toMobileImageId(author?.let { Profile.getStatusDependentImageUrl(it) }),
                chatId = chat.id,
                chatType = chat.toMobileChatType(),
                chatMessageId = message.id,
                chatMessageDate = message.createdAt,
                title = title,
                body = (message as? UserMessage)?.teaserMessage()
                    ?: chatLocalizationService.localize(message, token.locale).orEmpty(),
                unreadMessageCount = unreadMessageCount,
                unreadSocialNotificationCount = 0,
                isPostMessageAllowed = isPostMessageAllowed,
            )
        }
    }

    /**
     * FCM pushes carry only counts, and each of the recipient's tokens gets the same values.
     */
    private fun fcmNewChatMessages(profileId: ProfileId, tokens: List<MobilePushToken>): List<FcmNewChatMessage> {
        val chatIds = chatParticipantService.getChatIdsOfProfile(profileId)
        val readDates = chatReadDateService.getReadDates(chatIds, profileId)
        // A chat that was never read passes a null read date to countUnreadMessages.
        val unreadCounts = chatMessageService.countUnreadMessages(profileId, chatIds.associateWith { readDates[it]?.readDate })
        // For example, chats with 2 unread, 0 unread but marked unread, and 0 unread give
        // unreadMessageCount 2 and unreadChatCount 2.
        val unreadChatCount = chatIds.count { (unreadCounts[it] ?: 0) > 0 || readDates[it]?.markedAsUnread == true }
        return tokens.map { token ->
            FcmNewChatMessage(
                token = MobilePushNotification.Token(token.token),
                unreadMessageCount = unreadCounts.values.sum().toInt(),
                unreadChatCount = unreadChatCount,
            )
        }
    }

    /** Turns the reader's pending new-message pushes of the chat into a chat update, or schedules one. */
    private fun scheduleChatUpdate(chatId: ChatId, profileId: ProfileId) {
        // Only the reader's tokens of this platform are used, as Token values so they can be
        // compared with stored pushes.
        val tokens = findTokens(setOf(profileId))[profileId].orEmpty().mapToSet { MobilePushNotification.Token(it.token) }
        if (tokens.isEmpty()) {
            return
        }
        // Reading all stored pushes and saving the result form one step under the lock, so a
        // send's delete or retry in this instance cannot run in between.
        synchronized(lock) {
            // FCM new-message pushes match any chat, so reading one chat turns all of the reader's
            // pending FCM message pushes into chat updates.
            val pending = scheduledPushes.findAll()
                .filterIsInstance<MobileScheduledPushNotification.NewChatMessage>()
                .filter { it.token in tokens && it.pushNotification.isOfChat(chatId) }
                .toList()
            val now = clock.instant()
            // For example, with tokens t1 and t2 and only t1 holding a pending push for the chat,
            // t1's row is rewritten as a chat update and t2 gets a new chat update.
            scheduledPushes.saveAll(
                pending.map { it.withPushNotification(it.pushNotification.toChatUpdate()) } +
                    (tokens - pending.mapToSet { it.token }).map { token ->
                        val chatUpdate = when (platform) {
                            MobilePlatform.IOS -> ApnsChatUpdate(token = token)
                            MobilePlatform.ANDROID -> FcmChatUpdate(token = token)
                        }
                        // The new row is created and due now, so the next process run sends it.
                        MobileScheduledPushNotification(chatUpdate, now, now)
                    }
            )
        }
    }

    // FCM pushes name no chat
    private fun MobilePushNotification.isOfChat(chatId: ChatId) = this !is ApnsNewChatMessage || this.chatId == chatId

    private fun findTokens(profileIds: Set<ProfileId>): Map<ProfileId, List<MobilePushToken>> =
        if (profileIds.isEmpty()) {
            emptyMap()
        } else {
            mobilePushTokenService.findByProfileIds(profileIds)
                .mapValues { (_, tokens) -> tokens.filter { it.mobilePlatform == platform } }
                .filterValues { it.isNotEmpty() }
        }

    /**
     * Clears title and body and puts title, subtitle and body into encryptedContent; if encryption
     * throws, the row is returned unchanged and sent in plain form.
     */
    private fun MobileScheduledPushNotification.NewChatMessage.encrypted(
        push: ApnsNewChatMessage,
        publicKey: String,
        subtitle: String?,
    ): MobileScheduledPushNotification =
        try {
            // the content travels only encrypted
            copy(
                pushNotification = push.copy(
                    title = "",
                    body = "",
                    encryptedContent = mobilePushEncryption.encrypt(publicKey, push.title, subtitle, push.body),
                )
            )
        } catch (e: Exception) {
            LOG.warn("Could not encrypt push notification {} with its token's public key, sending it unencrypted", id, e)
            this
        }

    private fun retryOrDrop(pushes: List<MobileScheduledPushNotification>): SendResult {
        val now = clock.instant()
        // Only pushes still stored unchanged are deleted or rescheduled and counted; the others
        // are neither retried nor dropped.
        val (retried, dropped) = synchronized(lock) {
            unchanged(pushes).partition { it.retryCount < MAX_RETRY_COUNT }.also { (retried, dropped) ->
                scheduledPushes.deleteAll(dropped.map { it.id })
                // The delay doubles with the current retry count; for example, retry count 3 gives
                // a due time of now plus 240 s.
                scheduledPushes.saveAll(retried.map { it.retry(now + RETRY_DELAY.multipliedBy(1L shl it.retryCount)) })
            }
        }
        if (dropped.isNotEmpty()) {
            LOG.warn("Dropped {} {} push notifications after {} retries", dropped.size, platform, MAX_RETRY_COUNT)
        }
        return SendResult(retried = retried.size, dropped = dropped.size)
    }

    private fun logLoginError(e: JunoLoginException) {
        // Non-fatal login failures log a warning on every call, while a fatal licence error is
        // logged at error level once per exception instance.
        if (!e.isFatalLicenseError) {
            LOG.warn("Juno login for {} push notifications failed ({}), retrying later", platform, e.errorCode)
        } else if (e !== loggedFatalLoginError) {
            loggedFatalLoginError = e
            LOG.error(
                "Juno refused the licence ({}): {} push notifications are not sent until the licence " +
                    "(just.common.license) changes",
                e.errorCode, platform,
            )
        }
    }
}
