/*
 * Turns the boolean permission flags of an AllowedActions into a set of MobileAction values,
 * adding one constant for each flag that is true.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.application.model.AllowedActions

enum class MobileAction {
    EDIT_PARTICIPANTS,
    EDIT_PARTICIPANTS_NO_MANAGER,
    EDIT_TITLE,
    EDIT_ICON,
    DELETE_CHAT,
    POST_MESSAGE,
    ;

    companion object {
        /**
         * An AllowedActions with every flag false yields an empty set.
         */
        fun AllowedActions.toMobileActions(): Set<MobileAction> =
            buildSet {
                if (editParticipants) add(EDIT_PARTICIPANTS)
                if (editParticipantsNoManager) add(EDIT_PARTICIPANTS_NO_MANAGER)
                if (editTitle) add(EDIT_TITLE)
                if (editIcon) add(EDIT_ICON)
                if (deleteChat) add(DELETE_CHAT)
                if (postMessage) add(POST_MESSAGE)
            }
    }
}
