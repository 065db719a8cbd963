package de.braretix.chat.business

import de.braretix.chat.business.model.Profile
import de.braretix.chat.config.ApplicationConfiguration
import de.braretix.chat.config.ChatConfigProperties
import de.braretix.chat.mobile.service.MobilePushTokenService
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.util.mapToSet
import java.time.Clock
import java.util.Locale
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.mail.MailException
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.stereotype.Service

/**
 * Mails users about unread chat messages they have not been mailed about yet.
 */
@Service
class MailService(
    private val chatReadDateService: ChatReadDateService,
    private val settingsService: SettingsService,
    private val profileService: ProfileService,
    private val mobilePushTokenService: MobilePushTokenService,
    private val chatConfigProperties: ChatConfigProperties,
    private val resourceBundle: ResourceBundleMessageSource,
    private val mailSender: JavaMailSender,
    private val clock: Clock,
    @Value("\${just.chat.mail-from}") private val mailFrom: String,
) {
    /** Sends one mail to each eligible, active user with an e-mail address and mail delivery enabled; returns the number sent. */
    fun sendUnreadChatMails(): Int {
        val eligibleProfileIds = chatReadDateService.getUsersEligibleForUnreadMail()
        if (eligibleProfileIds.isEmpty()) {
            return 0
        }
        val settings = settingsService.getMailDeliveryEnabledSettingsForProfileIds(eligibleProfileIds)
        val enabledProfileIds = eligibleProfileIds.filter {
            settings[it] ?: chatConfigProperties.getDefaultEmailNotificationEnabled()
        }.toSet()
        val profiles = profileService.findByIds(enabledProfileIds).values
            .filter { it.status == ProfileStatus.ACTIVE && !it.email.isNullOrBlank() }
        val locales = mobilePushTokenService.findByProfileIds(profiles.mapToSet { it.id })
            .mapValues { (_, tokens) -> tokens.maxBy { it.updatedAt }.locale }

        val sentProfileIds = profiles.filter { profile ->
            send(profile, locales[profile.id] ?: ApplicationConfiguration.DEFAULT_LOCALE)
        }.mapToSet { it.id }
        if (sentProfileIds.isNotEmpty()) {
            settingsService.saveMailDeliveryDates(sentProfileIds, clock.instant())
        }
        return sentProfileIds.size
    }

    private fun send(profile: Profile, locale: Locale): Boolean {
        val unreadMessageCount = chatReadDateService.getUnreadMessageCount(profile.id)
        val mail = SimpleMailMessage().apply {
            from = mailFrom
            setTo(profile.email)
            subject = resourceBundle.getMessage(SUBJECT, arrayOf(unreadMessageCount), locale)
            text = resourceBundle.getMessage(TEXT, arrayOf(profile.fullName, unreadMessageCount), locale)
        }
        return try {
            mailSender.send(mail)
            true
        } catch (e: MailException) {
            LOG.warn("Unread chat mail to {} failed", profile.id, e)
            false
        }
    }

    companion object {
        private const val SUBJECT = "chat.mailService.unreadMessagesSubject"
        private const val TEXT = "chat.mailService.unreadMessagesText"
        private val LOG = LoggerFactory.getLogger(MailService::class.java)
    }
}
