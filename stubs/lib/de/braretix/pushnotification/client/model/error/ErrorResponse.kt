// Stand-in for the maker's library de.braretix.pushnotification.client (model.error.ErrorResponse).
package de.braretix.pushnotification.client.model.error

data class ErrorResponse(val errorCode: String, val message: String?)
