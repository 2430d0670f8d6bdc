package world.respect.datalayer.http.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.Json
import world.respect.datalayer.http.server.ext.receiveXapiDocument
import world.respect.datalayer.http.server.ext.respondXapiDocument
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.ktorserver.respondDataLoadState
import world.respect.lib.xapi.exceptions.XapiException
import world.respect.lib.xapi.resources.XapiStateResource

/**
 * Set up routing for the XAPI State Resource, to be used with a Ktor server. Will use the provided
 * [stateResource] for making requests
 *
 * This function sets up REST endpoints for:
 * - GET /state: Retrieves state info depending on provided query parameters. If stateId is included,
 *   a single state document will be returned. If stateId is not included, this Id will return a list
 *   of stateIds.
 * - POST /state: Stores a state document for an agent, activity, and state id
 * - PUT /state: Updates a state document for an agent, activity, and state id
 * - DELETE /state: Removes a state document for an agent, activity, and state id
 *
 * @param stateResource A lambda function that provides an implementation of [XapiStateResource]
 *        for handling the actual data operations
 * @param json The JSON serializer to use for parsing query parameters
 */
fun Route.XapiStateResourceRoute(
    stateResource: (ApplicationCall) -> XapiStateResource,
    json: Json,
){

    get("state") {
        // Responses vary by the Authorization header because each caller's credentials choose the
        // resource and the documents returned, so caches must not share them across callers.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        val stateId = call.request.queryParameters["stateId"]
        // The presence of stateId alone selects the mode: with it, one document is returned;
        // without it, the list of stateIds matching the other query parameters is returned.
        if(stateId != null) {
            call.respondXapiDocument(
                stateResource(call).get(
                    params = XapiStateResource.SingleDocumentParams.fromParameters(
                        call.request.queryParameters,
                        json = json
                    ),
                    loadParams = DataLoadParams(headers = call.request.headers),
                )
            )
        } else {
            call.respondDataLoadState(
                stateResource(call).getMultipleDocuments(
                    params = XapiStateResource.MultiDocParams.fromParameters(
                        call.request.queryParameters,
                        json = json
                    ),
                    loadParams = DataLoadParams(headers = call.request.headers)
                )
            )
        }
    }

    post("state") {
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        try {
            val resource = stateResource(call)
            val params = XapiStateResource.SingleDocumentParams.fromParameters(call.request.queryParameters, json)
            // The body is read only after the parameters parse, so a bad query fails before the
            // document is received.
            val doc = call.receiveXapiDocument()
            resource.post(params, doc)
            // Success returns 204 with no body, as a stored document has nothing to echo back.
            call.respond(HttpStatusCode.NoContent)
        } catch (e: XapiException) {
            // The status is set first because respond with a String body keeps the status already
            // on the response; the exception's own code, not a fixed 500, reaches the client.
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            // A null message still yields a body, so the status set above is always sent.
            call.respond(e.message ?: "")
        }
    }

    put("state") {
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        try {
            val resource = stateResource(call)
            val params = XapiStateResource.SingleDocumentParams.fromParameters(call.request.queryParameters, json)
            val doc = call.receiveXapiDocument()
            resource.put(params, doc)
            // PUT replaces the stored document, whereas POST may merge with it; both answer 204.
            call.respond(HttpStatusCode.NoContent)
        } catch (e: XapiException) {
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }

    delete("state") {
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        // Parameters are parsed before the try, so a parse failure here is answered by the
        // application's StatusPages handler; POST and PUT parse inside their try blocks.
        val params = XapiStateResource.SingleDocumentParams.fromParameters(call.request.queryParameters, json)
        try {
            val resource = stateResource(call)
            resource.delete(params)
            call.respond(HttpStatusCode.NoContent)
        } catch (e: XapiException) {
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }
}
