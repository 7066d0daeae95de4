package ai.garrovio.types.api.exceptions.enrichment

import ai.garrovio.types.api.exceptions.CommonAppException

/**
 * An enrichment provider asked for the remaining calls to stop.
 */
class StopApiCallError(message: String? = null) : CommonAppException(message)
