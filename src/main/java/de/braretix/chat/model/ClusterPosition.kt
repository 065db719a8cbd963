/*
 * Names two positions, PRIMARY and SECONDARY, declared in that order.
 */
package de.braretix.chat.model

enum class ClusterPosition {
    PRIMARY,
    SECONDARY,
}
