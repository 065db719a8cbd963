package de.braretix.chat.util

import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Runs actions once the current transaction has been committed, or at once when no transaction is active.
 * An action after a commit runs in a transaction of its own, so that what it writes is committed too.
 */
@Component
class TransactionUtils(transactionManager: PlatformTransactionManager) {
    /**
     * After a commit the original transaction is finished, so the action needs a new one to write
     * and commit.
     */
    private val newTransaction = TransactionTemplate(transactionManager).apply {
        propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW
    }

    fun afterCommit(action: () -> Unit) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
                // Runs only after a successful commit, and a rollback drops the action. An
                // exception here cannot undo the work already committed.
                override fun afterCommit() = newTransaction.executeWithoutResult { action() }
            })
        } else {
            // Without active synchronization the action runs at once, with no new transaction
            // opened.
            action()
        }
    }
}
