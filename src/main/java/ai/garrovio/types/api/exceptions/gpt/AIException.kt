package ai.garrovio.types.api.exceptions.gpt

import ai.garrovio.types.api.exceptions.CommonAppException

/**
 * The AI model failed; the run stops.
 */
class AIException(message: String? = null) : CommonAppException(message)
