package world.respect.lib.dataloadstate

import world.respect.lib.xapi.exceptions.XapiException

/**
 * What a resource's load returns: the data, not modified since the caller's copy, or an error.
 */
sealed class DataLoadState<out T>

/**
 * @param lastModified the data's last-modified time in epoch milliseconds, when known
 */
data class DataReadyState<T>(
    val data: T,
    val lastModified: Long? = null,
) : DataLoadState<T>()

/**
 * Carries no data and is answered as a bodiless 304.
 */
data object NotModifiedState : DataLoadState<Nothing>()

/**
 * The error's httpStatusCode becomes the response status.
 */
data class DataErrorState(
    val error: XapiException,
) : DataLoadState<Nothing>()
