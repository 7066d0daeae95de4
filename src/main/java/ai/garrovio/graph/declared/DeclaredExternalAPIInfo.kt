package ai.garrovio.graph.declared

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import io.ktor.http.encodeURLParameter

/**
 * An external API call as the node declares it; `{field}` in the path or body stands for that
 * field's value in the row.
 */
data class DeclaredExternalAPIInfo(
    val method: String,
    val path: String,
    val body: String = ""
) {
    fun buildExternalApiRequest(fields: List<String>, values: List<Any?>): ExternalApiRequest =
        buildExternalApiRequestByPathAndBody(path, body, fields, values)

    /**
     * Values are URL-encoded in the path and put as they are in the body; a null value is empty.
     */
    fun buildExternalApiRequestByPathAndBody(
        path: String,
        body: String,
        fields: List<String>,
        values: List<Any?>
    ): ExternalApiRequest {
        // zip stops at the shorter list, so fields without values keep their placeholder text.
        val fieldValues = fields.zip(values) { field, value -> "{$field}" to (value?.toString() ?: "") }
        // Placeholders are replaced in field order. A body value containing a later {field} is
        // replaced again, while in the path the braces are encoded first; "a b" gives "a%20b".
        return ExternalApiRequest(
            method = method,
            path = fieldValues.fold(path) { result, (placeholder, value) -> result.replace(placeholder, value.encodeURLParameter()) },
            body = fieldValues.fold(body) { result, (placeholder, value) -> result.replace(placeholder, value) }
        )
    }
}
