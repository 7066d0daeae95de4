/*
 * Turns one source row into an external API call and records the reply keyed by that row's values.
 * processRow builds a request from the field names and row values through the declared API info,
 * then awaits the injected call. It packs the reply, or an empty string after a failure, into a
 * dictionary entry, returned together with any mapped error.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.types.graph.field.CompiledField
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException

class ExternalAPIRowProcessor(
    config: ApiRowProcessorConfig,
    private val usedFields: List<CompiledField>,
    private val externalApiCall: suspend (request: ExternalApiRequest) -> String,
) : RowProcessor {

    private val externalAPIInfo: DeclaredExternalAPIInfo = config.externalAPIInfo

    /**
     * Computed once on first use without locking; the names are passed by position alongside the
     * row values.
     */
    private val fields by lazy(LazyThreadSafetyMode.NONE) { usedFields.map { it.name } }

    private suspend fun runExternalAPI(sourceRow: List<Any?>): String {
        val request = externalAPIInfo.buildExternalApiRequest(fields, sourceRow)

        return externalApiCall(request)
    }

    override suspend fun processRow(
        rowIndex: Int,
        sourceRow: List<Any?>,
        totalRequests: Int,
    ): RowProcessingResult {
        val (resultRaw, exceptionError) = try {
            runExternalAPI(sourceRow) to null
        } catch (ce: CancellationException) {
            // Cancellation is reported as a row error instead of being rethrown
            val e = CancellationException("External API request was cancelled")
            e.initCause(ce)
            null to e
        } catch (e: Exception) {
            logger.error(e) { "Error while runExternalApi" }
            null to e
        }

        // Failed rows still produce an entry, with an empty string as the value.
        val evaluated = if (exceptionError == null) resultRaw else ""

        logger.debug { "External api execution on row $sourceRow results in '$evaluated'" }

        val newEntry = evaluated?.let {
            DictionaryEntry(
                sourceRow
                    .zip(usedFields)
                    .map { (s, c) -> s.asStringWithFieldType(c.type) }
                    .toTypedArray(),
                it
            )
        }

        val error = RowProcessingResult.getCommonAppException(exceptionError)

        return RowProcessingResult(
            dictionaryEntry = newEntry,
            stopApiCalls = error != null,
            error = error,
        )
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
