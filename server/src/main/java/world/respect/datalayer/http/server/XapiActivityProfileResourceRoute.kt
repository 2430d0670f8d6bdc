/*
 * Serves the xAPI activity profile endpoints under the path "profile" on a Ktor route, passing
 * each HTTP verb to an XapiActivityProfileResource that the supplied factory builds for that call.
 * GET branches on whether a profileId query parameter is present: with one it returns a single
 * stored document, without one a list of ids. POST and PUT read the request body as an xAPI
 * document and answer 204 No Content once it is stored. POST, PUT and DELETE turn an XapiException
 * into that exception's status code and message. Every handler sets the Vary header before doing
 * anything else.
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
import io.ktor.util.reflect.typeInfo
import world.respect.datalayer.http.server.ext.receiveXapiDocument
import world.respect.datalayer.http.server.ext.respondXapiDocument
import world.respect.lib.dataloadstate.DataLoadParams
import world.respect.lib.dataloadstate.ktorserver.respondDataLoadState
import world.respect.lib.xapi.exceptions.XapiException
import world.respect.lib.xapi.resources.XapiActivityProfileResource

/**
 * The factory is called inside each handler, so the resource can differ per request.
 */
fun Route.XapiActivityProfileResourceRoute(
    activityProfileResource: (ApplicationCall) -> XapiActivityProfileResource
){

    get("profile"){
        // Vary on Authorization tells caches that the response depends on the credentials sent.
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        val profileId = call.request.queryParameters["profileId"]
        // Only presence is tested, so "profileId=" with an empty value still takes the
        // single-document branch.
        if(profileId != null){
            val resource = activityProfileResource(call)
            val params = XapiActivityProfileResource.SingleDocumentParams.fromParameters(call.request.queryParameters)
            val loadState = resource.get(
                params = params,
                loadParams = DataLoadParams(headers = call.request.headers)
            )
            call.respondXapiDocument(loadState)
        } else {
            val resource = activityProfileResource(call)
            val params = XapiActivityProfileResource.MultiDocParams.fromParameters(call.request.queryParameters)
            val loadState = resource.getMultipleDocuments(
                params = params,
                loadParams = DataLoadParams(headers = call.request.headers)
            )
            //Without a profileId, the response is a list of strings
            call.respondDataLoadState(
                loadState = loadState,
                serializerTypeInfo = typeInfo<List<String>>()
            )

        }
    }


    post("profile"){
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        try{
            val resource = activityProfileResource(call)
            val params = XapiActivityProfileResource.SingleDocumentParams.fromParameters(call.request.queryParameters)
            // The body is read inside the try block, so an XapiException thrown while reading it
            // or while storing it produces the same error response.
            resource.post(
                params = params,
                document = call.receiveXapiDocument()
            )
            call.respond(HttpStatusCode.NoContent)

        }catch (e : XapiException){
            // The status is set before respond so the message goes out with it; for example, an
            // httpStatusCode of 409 sends 409 Conflict, and a null message sends an empty body.
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }


    put("profile"){
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        try{
            val resource = activityProfileResource(call)
            val params = XapiActivityProfileResource.SingleDocumentParams.fromParameters(call.request.queryParameters)
            resource.put(
                params = params,
                document = call.receiveXapiDocument()
            )
            call.respond(HttpStatusCode.NoContent)
        }catch (e : XapiException){
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }

    delete("profile"){
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        // Params are parsed before the try block, so an XapiException thrown while parsing them is
        // not turned into a status here.
        val params = XapiActivityProfileResource.SingleDocumentParams.fromParameters(call.request.queryParameters)
        try {
            val resource = activityProfileResource(call)
            resource.delete(params)
            call.respond(HttpStatusCode.NoContent)

        }catch (e: XapiException){
            call.response.status(HttpStatusCode.fromValue(e.httpStatusCode))
            call.respond(e.message ?: "")
        }
    }

}
