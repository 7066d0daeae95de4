package ai.garrovio.types.api.exceptions

/**
 * The paid API refused the call; the run stops.
 */
class PaygateApiException(message: String? = null) : CommonAppException(message)
