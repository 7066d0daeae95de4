/*
 * Computes one generated column value per row by sending the prompt, row values and field names to
 * the GPT manager, then stores the answer keyed by the row's values. A per-instance success
 * counter persists across processRow calls, so one instance tracks progress for a whole run and
 * signals a stop once enough rows succeed.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.expressions.primitive.asStringWithFieldType
import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.graph.flow.DictionaryEntry
import ai.garrovio.types.api.exceptions.gpt.AIException
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

class GPTRowProcessor(
    private val prompt: String,
    private val usedFields: List<CompiledField>,
    private val gptManager: GPTManager,
    private val newType: FieldType,
    private val apiKeyId: EnrichmentApiKeyId,
    private val aiRequestConfig: AIRequestConfig,
) : RowProcessor {

    /**
     * Headers and types stay in field order, so they line up with the row values by position.
     */
    private val headers by lazy(LazyThreadSafetyMode.NONE) { usedFields.map { it.name } }

    private val types by lazy(LazyThreadSafetyMode.NONE) { usedFields.map { it.type } }

    /**
     * Counts successes across every row handled by this instance and is never reset, so reusing
     * the instance for a new run starts from the old count.
     */
    private val successfulRequests = AtomicInteger(0)

    private suspend fun runGPT(sourceRow: List<Any?>): String =
        gptManager.calculateMagicColumnValue(
            prompt,
            sourceRow,
            headers,
            newType,
            apiKeyId,
            aiRequestConfig,
        )

    override suspend fun processRow(
        rowIndex: Int,
        sourceRow: List<Any?>,
        totalRequests: Int,
    ): RowProcessingResult {
        var cancelledRequest = false

        val (result, exceptionError) = try {
            val result = runGPT(sourceRow)
            successfulRequests.incrementAndGet()
            result to null
        } catch (e: CancellationException) {
            // Cancellation is neither logged nor reported as an error; the row gets no entry, and
            // this flag ends the run.
            cancelledRequest = true
            null to null
        } catch (e: Exception) {
            logger.error(e) { "Error while GPT request: ${e.message}" }
            null to e
        }
        // A cancelled request ends the run, as in the other row processors.
        val stopOtherApiCalls = cancelledRequest || shouldStop(
            exceptionError = exceptionError,
            totalRequests = totalRequests
        )
        // Any failure or cancellation leaves the row without an entry.
        val newEntry = if (exceptionError == null && !cancelledRequest) {
            DictionaryEntry(
                sourceRow
                    .zip(types)
                    .map { (s, t) -> s.asStringWithFieldType(t) }
                    .toTypedArray(),
                result ?: "null"
            )
        } else {
            null
        }
        val exception = RowProcessingResult.getCommonAppException(exceptionError)

        return RowProcessingResult(
            dictionaryEntry = newEntry,
            stopApiCalls = stopOtherApiCalls,
            error = exception,
        )
    }

    private fun shouldStop(
        exceptionError: Exception?,
        totalRequests: Int,
    ): Boolean = exceptionError is AIException || successfulRequests.get() >= totalRequests

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
