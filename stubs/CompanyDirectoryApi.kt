// Stand-in for the third-party enrichment and search APIs: a small in-memory company directory
// that answers lookups and paged searches from the request's path and body parameters.
package ai.garrovio.stubs

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatusType
import io.ktor.http.decodeURLQueryComponent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A path ending in /search pages through the companies matching the parameters (page from 1,
 * size), any other path looks up the one matching company. Parameters named after a company
 * field filter on it; others are ignored.
 */
class CompanyDirectoryApi(private val companies: List<JsonObject> = defaultCompanies) : EnrichmentService {

    override suspend fun request(request: EnrichmentRequest): EnrichmentResponse {
        val answer = answer(request.externalApiRequest)
            ?: return EnrichmentResponse(EnrichmentResponseStatus(EnrichmentResponseStatusType.NOT_FOUND))
        return EnrichmentResponse(EnrichmentResponseStatus(EnrichmentResponseStatusType.PROCESSED_SUCCESS), rawText = answer)
    }

    /**
     * The external API call: the answer's text, empty when no company matches a lookup.
     */
    suspend fun call(request: ExternalApiRequest): String = answer(request) ?: ""

    private fun answer(request: ExternalApiRequest): String? {
        val parameters = parameters(request)
        val matches = companies.filter { company ->
            parameters.all { (name, value) -> company[name]?.let { (it as JsonPrimitive).content.equals(value, ignoreCase = true) } ?: true }
        }
        if (!request.path.substringBefore('?').endsWith("/search")) return matches.firstOrNull()?.toString()

        val size = parameters["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: matches.size.coerceAtLeast(1)
        val page = parameters["page"]?.toIntOrNull() ?: 1
        return JsonObject(
            mapOf(
                "data" to JsonArray(matches.drop((page - 1) * size).take(size)),
                "meta" to buildJsonObject {
                    put("total", matches.size)
                    put("page", page)
                    put("totalPages", (matches.size + size - 1) / size)
                }
            )
        ).toString()
    }

    private fun parameters(request: ExternalApiRequest): Map<String, String> {
        val query = request.path.substringAfter('?', "").split('&').filter { it.isNotBlank() }.associate {
            it.substringBefore('=').decodeURLQueryComponent() to it.substringAfter('=', "").decodeURLQueryComponent()
        }
        val body = request.body.takeIf { it.isNotBlank() }?.let { body ->
            Json.parseToJsonElement(body).jsonObject.mapValues { (_, value) -> (value as? JsonPrimitive)?.content ?: value.toString() }
        }.orEmpty()
        return query + body
    }

    companion object {
        private fun company(name: String, domain: String, industry: String, employees: Int) = buildJsonObject {
            put("name", name)
            put("domain", domain)
            put("industry", industry)
            put("employees", employees)
        }

        val defaultCompanies = listOf(
            company("Acme", "acme.com", "Software", 120),
            company("Globex", "globex.com", "Energy", 5400),
            company("Initech", "initech.com", "Software", 800),
            company("Hooli", "hooli.com", "Software", 30000),
            company("Umbrella", "umbrella.com", "Pharma", 12000)
        )
    }
}
