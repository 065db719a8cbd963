package de.braretix.chat.config

import de.braretix.chat.business.MailService
import de.braretix.chat.model.ClusterPosition
import java.util.concurrent.ScheduledFuture
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.support.CronTrigger

/**
 * Kümmert sich um die Ausführung des MailCron-Jobs.
 *
 * @param taskScheduler        Scheduler für einmalige Jobs und Cron Jobs
 * @param chatConfigProperties Konfigurationsobjekt für den Chat-Backend
 * @param mailService          Service für erstellen von Mails
 * @param clusterPosition      Posision des Systems innerhalb des Clusters
 *
 * @property scheduledThread Initial leer; führt Mail-Versand durch, sobald von den Spring Properties ein Wert geliefert wurde (benötigt nur Werte von [chatConfigProperties])
 */
@Configuration
class MailScheduler(
	private val taskScheduler: TaskScheduler,
	private val chatConfigProperties: ChatConfigProperties,
	private val mailService: MailService,
	@Value("\${service.cluster-position}")
	private val clusterPosition: ClusterPosition
) {
	private var scheduledThread: ScheduledFuture<*>? = null

	/**
	 * Only the PRIMARY node schedules mail sending, so other cluster positions never send unread
	 * chat mails. The listener reschedules on every change of the mail cron property.
	 */
	init {
		if (clusterPosition == ClusterPosition.PRIMARY) {
			chatConfigProperties.addMailCronListener { startMailCron() }
			startMailCron()
		}
	}

	/**
	 * Any running schedule is cancelled first, so at most one mail cron is active. cancel(false)
	 * lets a run that is already sending mails finish.
	 */
	private fun startMailCron() {
		scheduledThread?.let {
			it.cancel(false)
			LOG.info("Active MailCron was canceled due to a Zookeeper change.")
		}

		val mailCron = chatConfigProperties.mailCron
		// Without a cron expression the previous job stays cancelled, so clearing the property
		// stops mail sending.
		if (mailCron == null) {
			LOG.info("Cron expression is empty. MailCron won't be started.")
			return
		}

		LOG.info("Starting MailCron with {}.", mailCron)
		scheduledThread = taskScheduler.schedule(mailCron) {
			LOG.info("Starting MailCron job...")
			val numberOfSentMails = mailService.sendUnreadChatMails()
			LOG.info("MailCron job finished. $numberOfSentMails mails were sent.")
		}
	}

	/**
	 * An invalid cron expression is logged and yields null instead of throwing. A bad property
	 * change therefore leaves mail sending stopped rather than breaking the listener or startup.
	 */
	private fun TaskScheduler.schedule(cronExpression: String, task: Runnable): ScheduledFuture<*>? = try {
		this.schedule(task, CronTrigger(cronExpression))
	} catch (e: IllegalArgumentException) {
		LOG.error("An illegal argument exception was raised. Make sure the supplied cron expression is valid.", e)
		null
	}

	companion object {
		private val LOG = LoggerFactory.getLogger(MailScheduler::class.java)
	}
}
