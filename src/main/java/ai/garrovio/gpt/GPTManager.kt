package ai.garrovio.gpt

import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId

/**
 * Asks the AI model for one column value; the caller of the module hands it in.
 */
interface GPTManager {
    /**
     * The result is a String for any newType; reading it as that type is left to the caller.
     */
    suspend fun calculateMagicColumnValue(
        prompt: String,
        sourceRow: List<Any?>,
        headers: List<String>,
        newType: FieldType,
        apiKeyId: EnrichmentApiKeyId,
        aiRequestConfig: AIRequestConfig
    ): String
}
