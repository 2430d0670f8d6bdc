/*
 * Holds documents in a concurrent in-memory map keyed by a (group, id) pair, which the caller's
 * lambdas derive from the request parameters. A read returns a 404 error state, a 304 decided by
 * If-Modified-Since, or the document. A listing returns the ids in one group changed after since.
 * POST merges JSON objects, and PUT and DELETE replace or remove the entry. Nothing outlives the
 * instance.
 */
package world.respect.lib.xapi.resources

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import world.respect.lib.dataloadstate.DataErrorState
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.DataLoadState
import world.respect.lib.dataloadstate.DataReadyState
import world.respect.lib.dataloadstate.NotModifiedState
import world.respect.lib.xapi.exceptions.XapiException
import world.respect.lib.xapi.model.XapiDocument
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps xAPI documents in memory, each under its group and its id, for any of the document
 * resources: [groupOf] and [idOf] place a single document, [multiGroupOf] and [sinceOf] select the
 * documents whose ids are listed.
 */
open class XapiDocumentStore<S, M>(
    private val groupOf: (S) -> Any,
    private val idOf: (S) -> String,
    private val multiGroupOf: (M) -> Any,
    private val sinceOf: (M) -> Long?,
) : XapiDocumentResource<S, M> {

    /**
     * Groups are compared with equals, so group values need structural equality, as Strings,
     * Triples and the data-class agents have.
     */
    private val documents = ConcurrentHashMap<Pair<Any, String>, XapiDocument>()

    private fun key(params: S) = groupOf(params) to idOf(params)

    override suspend fun get(params: S, loadParams: DataLoadParams): DataLoadState<XapiDocument> {
        val document = documents[key(params)]
            ?: return DataErrorState(XapiException(404, "No document found"))
        // An If-Modified-Since header that cannot be parsed becomes null and is ignored, so the
        // document is sent instead of an error.
        val ifModifiedSince = loadParams.headers[HttpHeaders.IfModifiedSince]?.let {
            runCatching { it.fromHttpToGmtDate().timestamp }.getOrNull()
        }
        // An HTTP date has one-second precision
        return if(ifModifiedSince != null && ifModifiedSince >= document.lastModified / 1000 * 1000) {
            // Example: a lastModified of 1700000000750 truncates to 1700000000000. A header naming
            // that same second parses to 1700000000000, the >= test holds, and the answer is 304.
            NotModifiedState
        } else {
            DataReadyState(document, document.lastModified)
        }
    }

    override suspend fun getMultipleDocuments(params: M, loadParams: DataLoadParams): DataLoadState<List<String>> {
        val group = multiGroupOf(params)
        // With no since, Long.MIN_VALUE lets every document in the group pass. The test is strict,
        // so a document changed exactly at since is left out.
        val since = sinceOf(params) ?: Long.MIN_VALUE
        // No lastModified is passed here, so a listing carries no Last-Modified header.
        return DataReadyState(
            documents.filter { (key, document) -> key.first == group && document.lastModified > since }
                .map { it.key.second }
        )
    }

    /**
     * Stores the document, or merges its top-level properties into a stored one when both are JSON
     * objects.
     */
    override suspend fun post(params: S, document: XapiDocument) {
        // ConcurrentHashMap.merge stores the document as it is when the key is empty, and calls
        // the lambda only when a document already exists.
        documents.merge(key(params), document) { stored, new ->
            val storedObject = stored.jsonObject()
            val newObject = new.jsonObject()
            if(storedObject == null || newObject == null)
                // When the remapping function throws, merge leaves the stored document unchanged
                // and passes the 400 on.
                throw XapiException(400, "Only JSON object documents can be merged")
            // Keys in the new object win. For example, {"a":1,"b":1} + {"b":2,"c":3} gives
            // {"a":1,"b":2,"c":3}. The result takes the new content type and time.
            XapiDocument(new.contentType, JsonObject(storedObject + newObject).toString().encodeToByteArray(), new.lastModified)
        }
    }

    override suspend fun put(params: S, document: XapiDocument) {
        documents[key(params)] = document
    }

    override suspend fun delete(params: S) {
        documents.remove(key(params))
    }

    /**
     * Returns null for a non-JSON content type, an unparseable body, or JSON that is not an
     * object. runCatching absorbs parse failures from both parsers.
     */
    private fun XapiDocument.jsonObject() = runCatching {
        if(ContentType.parse(contentType).match(ContentType.Application.Json))
            Json.parseToJsonElement(content.decodeToString()) as? JsonObject
        else null
    }.getOrNull()
}
