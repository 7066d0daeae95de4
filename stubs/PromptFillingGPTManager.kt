// Stand-in for the AI model: answers with the prompt, each {header} filled with the row's value.
package ai.garrovio.stubs

import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId

class PromptFillingGPTManager : GPTManager {
    override suspend fun calculateMagicColumnValue(
        prompt: String,
        sourceRow: List<Any?>,
        headers: List<String>,
        newType: FieldType,
        apiKeyId: EnrichmentApiKeyId,
        aiRequestConfig: AIRequestConfig
    ): String = headers.zip(sourceRow).fold(prompt) { text, (header, value) -> text.replace("{$header}", value?.toString() ?: "") }
}
