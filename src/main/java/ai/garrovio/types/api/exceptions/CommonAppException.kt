package ai.garrovio.types.api.exceptions

/**
 * Base of the application's own errors, the only kind reported with a row result.
 */
open class CommonAppException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {

    /**
     * Turns any exception into the application's own kind so it can be reported with a row result.
     */
    companion object {
        /**
         * Keeps the message and holds the original as the cause.
         */
        fun createFromException(e: Exception): CommonAppException = CommonAppException(e.message, e)
    }
}
