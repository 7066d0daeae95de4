/*
 * Names an enrichment API key by its id and holds nothing else.
 */
package ai.garrovio.enrichment.domain.apikey

import ai.garrovio.types.identifiers.EnrichmentApiKeyId

data class EnrichmentApiKeyDescriptor(val id: EnrichmentApiKeyId)
