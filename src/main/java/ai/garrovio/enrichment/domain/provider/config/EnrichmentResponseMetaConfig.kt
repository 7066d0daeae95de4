/*
 * Where an answer holds its total record count; null when unset.
 */
package ai.garrovio.enrichment.domain.provider.config

import ai.garrovio.expressions.parser.domain.json.JsonPathExpression

data class EnrichmentResponseMetaConfig(val totalRecordsPath: JsonPathExpression? = null)
