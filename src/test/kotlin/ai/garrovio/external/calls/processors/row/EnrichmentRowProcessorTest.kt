/*
 * Runs an EnrichmentRowProcessor through runNode against the company directory stub, recording
 * every EnrichmentRequest it sends. The tests check which rows are sent and how the domain appears
 * in the path. They also check the request type and key, the status stored for each answer, and
 * how path, body and response scripts reshape a call. The last test checks which thrown errors end
 * a run.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.EnrichmentQueryType
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentParameterPlacement
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQueryPath
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.external.calls.domainField
import ai.garrovio.external.calls.entry
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.external.calls.runNode
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.script.executor.AppCompiledScript
import ai.garrovio.script.executor.data.AppScriptArgsBundle
import ai.garrovio.stubs.CompanyDirectoryApi
import ai.garrovio.stubs.InMemoryFlowManager
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.exceptions.PaygateApiException
import ai.garrovio.types.api.exceptions.enrichment.StopApiCallError
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.PENDING
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.REJECTED
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryParameterId
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class EnrichmentRowProcessorTest {
    private val nodeId = NodeId("lookup")
    /**
     * The flow manager and the request list are shared by every run within one test, including the
     * loop in the last test.
     */
    private val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(nodeId)))
    private val key = EnrichmentApiKeyDescriptor(EnrichmentApiKeyId("key"))
    /**
     * The parameter is required and placed in the path, so the expected request path carries the
     * domain as "?domain=value".
     */
    private val domainParameter = EnrichmentProviderQueryFilter(
        EnrichmentProviderQueryParameterId("domain"), "domain", EnrichmentParameterPlacement.PATH, isRequired = true
    )
    private val requests = mutableListOf<EnrichmentRequest>()

    private fun recording(service: EnrichmentService) = object : EnrichmentService {
        // The request is recorded before the service is called, so calls to a failing service are
        // recorded too.
        override suspend fun request(request: EnrichmentRequest): EnrichmentResponse = service.request(request.also { requests += it })
    }

    /**
     * queryId is the key scripts are looked up by; the default bundle supplies no extra values.
     */
    private fun processor(
        service: EnrichmentService,
        queryId: String = "lookup",
        bundle: EnrichmentApiParametersBundleImpl = EnrichmentApiParametersBundleImpl(emptyMap(), emptyMap())
    ): EnrichmentRowProcessor {
        val query = EnrichmentProviderQuery(EnrichmentProviderQueryId(queryId), EnrichmentProviderQueryPath("/companies/lookup"), queryParameters = listOf(domainParameter))
        // The domain parameter is bound to the domain column and the output type is text.
        val config = EnrichmentRowProcessorConfig(
            query, listOf(DeclaredEnrichmentQueryParameter(domainParameter, domainField)), PrimitiveType.TEXT, key, DeclaredExternalAPIInfo("POST", "/companies/lookup")
        )
        return EnrichmentRowProcessor(config, listOf(domainField), bundle, recording(service))
    }

    /**
     * Wraps a plain function as a script that always succeeds.
     */
    private fun script(transform: (Map<String, JsonElement>) -> Map<String, String>) = object : AppCompiledScript {
        override suspend fun execute(args: AppScriptArgsBundle) = Result.success(transform(args.args))
    }

    @Test
    fun `an enrichment column sends the row's parameters and keeps each answer's status`() = runBlocking<Unit> {
        flowManager.runNode(
            nodeId, listOf(domainField), listOf(listOf("initech.com"), listOf(""), listOf("nowhere.io")), processor(CompanyDirectoryApi()), emptyInputPresent = true
        )

        // Only two requests go out, because the empty row is never sent.
        assertEquals(listOf("/companies/lookup?domain=initech.com", "/companies/lookup?domain=nowhere.io"), requests.map { it.externalApiRequest.path })
        assertEquals(EnrichmentQueryType.QUERY, requests.first().requestType)
        assertEquals(key.id, requests.first().providerId)
        // The empty-input entry comes first. A found company keeps its JSON answer with
        // "Processed". An unknown domain stores an empty output with "Not found".
        assertEquals(
            listOf(
                entry(listOf(""), "", "Empty input"),
                entry(listOf("initech.com"), """{"name":"Initech","domain":"initech.com","industry":"Software","employees":800}""", "Processed"),
                entry(listOf("nowhere.io"), "", "Not found")
            ),
            flowManager.finishedDictionaries.getValue(nodeId).mapping.toList()
        )
    }

    @Test
    fun `the query's path, body and response scripts transform what is sent and kept`() = runBlocking<Unit> {
        val queryId = EnrichmentProviderQueryId("scripted")
        // The store is global and keyed by query id, so the finally block re-registers this id
        // with no scripts and later tests see no scripts.
        EnrichmentProviderScriptStore.setScripts(
            queryId,
            pathScript = script { args -> args.mapValues { it.value.jsonPrimitive.content.removePrefix("www.") } },
            bodyScript = script { args -> args.mapValues { it.value.toString() } + ("limit" to "1") },
            responseBodyScript = script { args ->
                mapOf("employees" to Json.parseToJsonElement(args.getValue("response").jsonPrimitive.content).jsonObject.getValue("employees").toString())
            }
        )
        try {
            // The value for "source" is JSON-encoded text, which the expected body shows as a
            // quoted string.
            val bundle = EnrichmentApiParametersBundleImpl(emptyMap(), mapOf("source" to "\"crm\""))
            flowManager.runNode(nodeId, listOf(domainField), listOf(listOf("www.acme.com")), processor(CompanyDirectoryApi(), "scripted", bundle))
        } finally {
            EnrichmentProviderScriptStore.setScripts(queryId)
        }

        val sent = requests.single().externalApiRequest
        assertEquals("/companies/lookup?domain=acme.com", sent.path)
        // The expected body has each script value placed as written, so "crm" stays quoted and 1
        // is a number.
        assertEquals("""{"source": "crm", "limit": 1}""", sent.body)
        // The dictionary keys the entry by the row's original input, before the path script ran,
        // and stores only the scripted response.
        assertEquals(listOf(entry(listOf("www.acme.com"), "120", "Processed")), flowManager.finishedDictionaries.getValue(nodeId).mapping.toList())
    }

    @Test
    fun `only paygate and stop errors end the run`() = runBlocking<Unit> {
        val rows = listOf(listOf("acme.com"), listOf("hooli.com"))
        // Paygate and stop errors are each expected to give a single REJECTED event, ending the
        // run after the first row. A plain CommonAppException is expected to give a PENDING event
        // for each row.
        listOf(PaygateApiException("unpaid") to listOf(REJECTED), StopApiCallError("stop") to listOf(REJECTED), CommonAppException("flaky") to listOf(PENDING, PENDING))
            .forEach { (failure, statuses) ->
                val failing = object : EnrichmentService {
                    override suspend fun request(request: EnrichmentRequest): EnrichmentResponse = throw failure
                }
                val events = flowManager.runNode(nodeId, listOf(domainField), rows, processor(failing))
                assertEquals(statuses, events.map { it.status }, failure.message)
                // The first event carries the thrown error's message.
                assertEquals(failure.message, events.first().error?.message)
            }
    }
}
