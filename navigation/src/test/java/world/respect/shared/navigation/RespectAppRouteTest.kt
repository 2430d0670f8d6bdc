/*
 * Checks that the serializer of RespectAppRoute describes a sealed polymorphic hierarchy.
 */
package world.respect.shared.navigation

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlin.test.Test
import kotlin.test.assertEquals

class RespectAppRouteTest {

    @Test
    fun serializerIsSealedPolymorphic() {
        assertEquals(PolymorphicKind.SEALED, RespectAppRoute.serializer().descriptor.kind)
    }
}
