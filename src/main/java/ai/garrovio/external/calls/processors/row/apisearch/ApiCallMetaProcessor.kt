/*
 * Reads a total record count out of a raw API response body. The response is parsed into a JSON
 * element, and the configured JSONPath expression is evaluated against it. When no path is
 * configured, the body is not parsed at all.
 */
package ai.garrovio.external.calls.processors.row.apisearch

import ai.garrovio.enrichment.domain.provider.config.EnrichmentResponseMetaConfig
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.expressions.parser.domain.json.JsonPathParsedFactory
import ai.garrovio.external.calls.request.processor.ApiMetaBundle
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Processes metadata from API call responses (e.g., total records).
 */
class ApiCallMetaProcessor(
    private val metaConfig: EnrichmentResponseMetaConfig
) {
    private val jsonPathUtils = JsonPathExpressionUtils.default

    fun meta(response: String): ApiMetaBundle {
        val totalRecords: Int? = metaConfig.totalRecordsPath?.let { path ->
            val jsonElement: JsonElement = jsonPathUtils.jsonParser.parseToJsonElement(response)
            // An object or array at the path makes jsonPrimitive throw rather than yield null.
            val value = jsonPathUtils.jsonValue(jsonElement, JsonPathParsedFactory.parseJsonPath(path.expression))
            // Missing or JSON null values count as no total
            if (value == null || value is JsonNull) null else value.jsonPrimitive.intOrNull
        }
        // Every case without a readable integer ends as a total of 0, including a path that is not
        // configured.
        return ApiMetaBundle(totalRecords ?: 0)
    }
}
