/*
 * Activity profile parameters. One document is selected by activityId and profileId, and a listing
 * by activityId with an optional since time.
 */
package world.respect.lib.xapi.resources

import io.ktor.http.Parameters

interface XapiActivityProfileResource : XapiDocumentResource<XapiActivityProfileResource.SingleDocumentParams, XapiActivityProfileResource.MultiDocParams> {

    data class SingleDocumentParams(
        val activityId: String,
        val profileId: String,
    ) {
        companion object {
            /**
             * If either value is missing, required throws a 400 XapiException that names it.
             */
            fun fromParameters(parameters: Parameters) = SingleDocumentParams(
                activityId = parameters.required("activityId"),
                profileId = parameters.required("profileId"),
            )
        }
    }

    data class MultiDocParams(
        val activityId: String,
        val since: Long?,
    ) {
        companion object {
            /**
             * since is null when the parameter is absent, and a malformed timestamp throws a 400
             * XapiException.
             */
            fun fromParameters(parameters: Parameters) = MultiDocParams(
                activityId = parameters.required("activityId"),
                since = parameters.since(),
            )
        }
    }
}
