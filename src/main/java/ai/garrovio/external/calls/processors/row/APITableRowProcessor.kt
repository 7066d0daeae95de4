/*
 * Handles a table row by making one external API call and wrapping the returned string as a
 * dictionary entry. The request is built from the declared API info alone, so it does not change
 * with the row index or content. Failures are turned into an error on the result rather than
 * thrown.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.external.calls.processors.row.types.ApiTableProcessorConfig
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.graph.flow.DictionaryEntry
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException

class APITableRowProcessor(config: ApiTableProcessorConfig,
                           private val externalApiCall: suspend (ExternalApiRequest) -> String?
) : RowProcessor {

    private companion object {
        val logger = KotlinLogging.logger {}
    }

    private val externalAPIInfo: DeclaredExternalAPIInfo = config.externalAPIInfo

    /**
     * Both argument lists are empty, so every row sends the same request.
     */
    private suspend fun runExternalAPI(): String? {
        val request = externalAPIInfo.buildExternalApiRequest(emptyList(), emptyList())
        return externalApiCall.invoke(request)
    }

    override suspend fun processRow(
        rowIndex: Int,
        sourceRow: List<Any?>,
        totalRequests: Int
    ): RowProcessingResult {
        // A cancellation is rethrown as no exception here; it is wrapped in a new
        // CancellationException that keeps the original as its cause. Any other exception is
        // logged.
        val (resultRaw, exceptionError) = try {
            Pair(runExternalAPI(), null)
        } catch (e: CancellationException) {
            Pair(null, CancellationException("External API Table request was cancelled").apply { initCause(e) })
        } catch (e: Exception) {
            logger.error(e) { "Error while API Table request: ${e.message}" }
            Pair(null, e)
        }
        // On failure the output becomes "", so an entry is still made; a null response with no
        // error gives no entry.
        val resultsRow = if (exceptionError == null) {
            resultRaw
        } else {
            ""
        }
        logger.info { "API table execution results in '$resultsRow'" }
        val newEntry = if (resultsRow == null) null else
            DictionaryEntry(
                inputs = emptyArray(),
                outputValue = resultsRow
            )
        val error = RowProcessingResult.getCommonAppException(exceptionError)
        // Never asks to stop further API calls, even on error.
        return RowProcessingResult(
            dictionaryEntry = newEntry,
            stopApiCalls = false,
            error = error
        )
    }
}
