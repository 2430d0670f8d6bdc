/*
 * Serves xAPI agent profile documents over HTTP at the "profile" path, with GET, POST, PUT and
 * DELETE handlers. Each handler gets the resource for the current call from the supplied factory,
 * parses the query string into document parameters using the given Json, and passes the work to
 * that resource. Every handler sets Vary: Authorization so caches keep responses for different
 * credentials apart. The write handlers answer 204 on success and turn an XapiException into the
 * HTTP status it carries.
 */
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
import world.respect.lib.dataloadstate.ktorserver.respondDataLoadState
import world.respect.lib.xapi.exceptions.XapiException
import world.respect.lib.xapi.resources.XapiAgentProfileResource
import world.respect.lib.dataloadstate.DataLoadParams

/**
 * agentProfileResource is called once per handler run, so each request gets a resource built from
 * its own ApplicationCall, for example its credentials.
 */
fun Route.XapiAgentProfileResourceRoute(
    agentProfileResource: (ApplicationCall) -> XapiAgentProfileResource,
    json: Json,
) {
    get("profile") {
        // Ensure cache varies by Authorization header
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        // Whether profileId is present picks the mode: with it, one document is fetched; without
        // it, the multi-document query runs instead.
        val profileId = call.request.queryParameters["profileId"]
        if(profileId != null) {
            val params = XapiAgentProfileResource.SingleDocumentParams.fromParameters(
                parameters = call.request.queryParameters,
                json = json
            )
            // Request headers go into DataLoadParams so the resource can read request metadata
            // such as conditional-request headers.
            agentProfileResource(call).get(
                params = params,
                loadParams = DataLoadParams(headers = call.request.headers)
            ).also {
                call.respondXapiDocument(it)
            }
        }else {
            val params = XapiAgentProfileResource.MultiDocParams.fromParameters(
                parameters = call.request.queryParameters,
                json = json
            )
            agentProfileResource(call).getMultipleDocuments(
                params = params,
                loadParams = DataLoadParams(headers = call.request.headers)
            ).also {
                // The multi-document result is sent through the generic data-load-state responder
                // rather than the xAPI document responder used above.
                call.respondDataLoadState(it)
            }
        }
    }
    post("profile") {
        // Ensure cache varies by Authorization header
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)

        // The resource is resolved inside the try, so an XapiException from building it is also
        // mapped to a status.
        try {
            val resource = agentProfileResource(call)
            val params = XapiAgentProfileResource.SingleDocumentParams.fromParameters(
                parameters = call.request.queryParameters,
                json = json
            )
            // The request body is read as an xAPI document only after the params parse succeeds.
            resource.post(
                params, call.receiveXapiDocument()
            )

            call.respond(HttpStatusCode.NoContent)
        }catch(e: XapiException) {
            // The status is set before respond so the message body goes out with the exception's
            // code; an exception without a message gives an empty body.
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }

    }

    put("profile") {
        // Ensure cache varies by Authorization header
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)

        try {
            val resource = agentProfileResource(call)
            val params = XapiAgentProfileResource.SingleDocumentParams.fromParameters(
                parameters = call.request.queryParameters,
                json = json
            )
            resource.put(
                params, call.receiveXapiDocument()
            )
            call.respond(HttpStatusCode.NoContent)
        }catch(e: XapiException) {
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }

    delete("profile") {
        // Ensure cache varies by Authorization header
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        // Params are parsed before the try, so only XapiExceptions from resolving the resource or
        // from delete itself are mapped to a status here.
        val params = XapiAgentProfileResource.SingleDocumentParams.fromParameters(
            parameters = call.request.queryParameters,
            json = json
        )
        try {
            agentProfileResource(call).delete(params)
            call.respond(HttpStatusCode.NoContent)
        }catch(e: XapiException) {
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }
}
