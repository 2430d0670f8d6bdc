/*
 * Empty sealed, serializable interface serving as the shared supertype for route types.
 */
package world.respect.shared.navigation

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes sealed subtypes polymorphically.
 */
@Serializable
sealed interface RespectAppRoute {
}
