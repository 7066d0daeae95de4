package ai.garrovio.external.calls.request.processor

import ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig
import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Provides functionalities to get pagination values.
 * To configure pagination details use [ai.garrovio.enrichment.domain.provider.config.EnrichmentPaginationConfig]
 */
class ApiCallPaginatorProcessor(
    /**
     * Details of the pagination
     */
    private val paginationConfig: EnrichmentPaginationConfig,

    /**
     * Root of the data
     */
    private val rootPath: JsonPathExpression? = null
) {

    private companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Parser to get one element in the data
     */
    private val jsonPathUtils = JsonPathExpressionUtils.default

    /**
     * Paginator with the pagination information
     */
    private val paginator = paginationConfig.paginator

    /**
     * Check if pagination is supported for the provider
     */
    fun paginationSupported(): Boolean {
        return paginationConfig.pagingSupported
    }

    /**
     * Check if the pagination will be executed considering the max results number or just one time if total page and cursor are null
     */
    fun runByMaxElements(): Boolean {
        // Provider does not support pagination
        // Just run it one time
        return paginator.totalPagesPath == null &&
                paginator.cursorPath == null
    }

    /**
     * Calculates the page size depending on the number of rows that the table will have
     * @param nodeMaxRowsPerSearch Number of rows
     * @param loadedElements Number of rows loaded
     * @return Page Size of the page
     */
    fun calculatePageSize(nodeMaxRowsPerSearch: Int, loadedElements: Int): Int {
        // Limiter to load always the exact amount of rows requiered
        val currentSearchPageSize = nodeMaxRowsPerSearch.coerceAtMost(
            (nodeMaxRowsPerSearch - loadedElements).coerceAtLeast(0)
        )
        // Example: with 100 rows per search and 80 already loaded, 20 rows are left; with a max
        // page size of 50 the result is 20. Once 100 or more rows are loaded, the result is 0.
        return paginationConfig.maxPageSize.coerceAtMost(currentSearchPageSize)
    }

    /**
     * Detects the page information in the API response and returns a pagination bundle with the necessary information
     * to navigate the API results
     * @param response API response to get pagination information
     * @param currentPageNumber Current page number of the API
     * @return Pagination bundle with the pagination details of the API
     */
    fun pagination(response: String, currentPageNumber: Int): PaginationBundle {
        // Variables to extract values from the API response
        var totalPages: Int? = null
        var currentPage: Int = currentPageNumber
        var oneMoreTime: Boolean = false
        var cursor: String? = null
        var totalRecords: Int? = null

        // Get the total pages path and if not null the value will be retrieved
        paginator.totalPagesPath?.let { totalPagesPath ->
            totalPages = jsonPathUtils.jsonValueWithType(response, totalPagesPath)
        }
        // Find the current page if value is null use the page number as default value
        paginator.currentPagePath?.let { currentPath ->
            val current = jsonPathUtils.jsonValueWithType<Int>(response, currentPath)
            // If the response has no current page value, the page number passed in by the caller
            // is kept.
            currentPage = current ?: currentPage
        }
        // If total pages is greater than the current page navigate to the next page
        if ((totalPages ?: 0) > currentPage) {
            oneMoreTime = true
        }
        // If cursor is configured for the api retrieve it to set always if not blank
        // the cursor must be the last path to execute after any other pagination configuration setted
        // because the configuration of cursor pagination indeed does not require any value like total pages or things like that
        // if is configured it means that Next URL is already set and the only way to navigate throught the results
        paginator.cursorPath?.let { cursorPath ->
            val newCursor = jsonPathUtils.jsonValueWithType<String>(response, cursorPath) ?: ""
            cursor = newCursor
            if (newCursor.startsWith("http://") && newCursor.contains("muraena.ai")) {
                // Only http cursors that contain this host are upgraded to https; any other cursor
                // is kept unchanged.
                cursor = newCursor.replace("http://", "https://")
            }
            // Cursor paging overrides the total pages check above: a blank or missing cursor stops
            // paging even when total pages is greater than the current page.
            oneMoreTime = cursor.isNotBlank()
        }
        // Retrive the total records from the response
        paginator.totalRecordsPath?.let { totalRecordsPath ->
            totalRecords = jsonPathUtils.jsonValueWithType(response, totalRecordsPath)
        }
        // Calculate the number of elements in the response
        val elementsInResponse = calculateElementsInResponse(response)
        // The returned page is always one more than the current page, so the caller can request it
        // next. More results are reported only when the provider supports paging.
        return PaginationBundle(
            nextPage = currentPage + 1,
            runOneMoreTime = oneMoreTime && paginationSupported(),
            cursor = cursor,
            elements = elementsInResponse,
            totalRecords = totalRecords ?: Int.MAX_VALUE
        )
    }

    /**
     * Calculate elements in response
     */
    fun calculateElementsInResponse(response: String, elementPath: JsonPathExpression? = rootPath): Int {
        // Verify if the response has information
        if (response.isBlank()) {
            return 0
        }
        // The explicit path wins over the root path; if both are null, elements cannot be counted,
        // so the result is 0.
        val usedElementPath = elementPath ?: rootPath ?: return 0
        return try {
            // Try to count the elements in the response
            when (val element = jsonPathUtils.jsonValueWithType<JsonElement>(
                json = response,
                jsonPath = usedElementPath
            )) {
                is JsonObject -> {
                    // For an object the number of keys is counted, not the number of records.
                    element.size
                }

                is JsonArray -> {
                    element.size
                }

                else -> 0
            }
        } catch (e: Exception) {
            // If something went wrong log it and return 0
            logger.error {
                "Error while calculating elements in response: $response, error: ${e.message}"
            }
            // Any failure to read the path counts as 0 elements, so the caller sees an empty page
            // rather than an exception.
            0
        }
    }

    /**
     * Builds paging parameters
     * Verifies if the paging is active to create the parameters
     * @param currentPage Current page that the API use
     * @param pageSize Page size that the API use
     * @param cursor Cursor if is available
     * @param isBody The parameters are built for a body
     * @return List of parameters with pagination values
     */
    fun buildPagingParameters(
        currentPage: Int,
        pageSize: Int,
        cursor: String?,
        isBody: Boolean
    ): List<Pair<String, String>> {
        val isSupportedPaging = paginationSupported()
        val pageNumParamName = paginationConfig.pageNumParamName
        val pageSizeParamName = paginationConfig.pageSizeParamName

        // Entries that are null are dropped, so the page number is left out when paging is
        // unsupported, and the page size is left out when no parameter name is set.
        return listOfNotNull(
            if (isSupportedPaging) {
                // A cursor that contains "://" is a full next URL, so the page number is sent in
                // its place and the cursor is not passed as a parameter.
                pageNumParamName to (if (cursor != null) {
                    // A cursor holding a URL is not sent as a parameter, the page number is used instead
                    if (cursor.contains("://")) currentPage.toString() else {
                        // In a body the cursor is wrapped in double quotes so it lands as a JSON
                        // string; in a query parameter it is sent as is.
                        if (isBody) "\"$cursor\"" else cursor
                    }
                } else {
                    currentPage.toString()
                })
            } else null,
            if (pageSizeParamName.isNotBlank()) {
                pageSizeParamName to pageSize.toString()
            } else null
        )
    }

}
