/*
 * Pins down by worked examples what the unnamed package's helpers promise, from the order of
 * awaited results to how paths, rotations, array type names and delegated maps behave.
 */
package unnamed

import java.nio.file.Paths
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Kotlin helpers of the unnamed package. */
class HelpersTest {

    @Test
    fun awaitAllGivesResultsInInputOrderAndTheFirstFailure() = runBlocking {
        val slow = async { delay(50); "slow" }
        val fast = async { "fast" }
        // slow completes after fast, yet comes first, so results follow the array's order, not
        // completion order.
        assertEquals(listOf("slow", "fast"), AwaitAll(arrayOf(slow, fast)).awaitAll())

        val failure = IllegalStateException("boom")
        val failed = CompletableDeferred<String>().apply { completeExceptionally(failure) }
        val pending = CompletableDeferred<String>()
        // pending never completes, so the failure must surface without waiting for it, and pending
        // is left active, not cancelled.
        val thrown = runCatching { AwaitAll(arrayOf(pending, failed)).awaitAll() }.exceptionOrNull()
        assertEquals("boom", thrown?.message)
        assertTrue(pending.isActive)

        val waiting = launch { AwaitAll(arrayOf(CompletableDeferred<String>())).awaitAll() }
        // yield lets the launched coroutine start and suspend on a Deferred that never completes;
        // cancelling must end that wait, or cancelAndJoin would hang.
        yield()
        waiting.cancelAndJoin()
        assertTrue(waiting.isCancelled)
    }

    @Test
    fun relativizeClimbsOutOfBaseAndRefusesAnUnreachableBase() {
        // a/c/./d normalizes to a/c/d; from a/b one .. climbs to a, then c/d follows.
        assertEquals(Paths.get("../c/d"), PathRelativizer.relativize(Paths.get("a/c/./d"), Paths.get("a/b")))
        assertEquals(Paths.get("x/y"), PathRelativizer.relativize(Paths.get("x/y/"), PathRelativizer.currentDir))
        // No run of .. leads back from above the start, so a base of ../b is refused.
        val thrown = runCatching { PathRelativizer.relativize(Paths.get("a"), Paths.get("../b")) }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
    }

    @Test
    fun rotationsWrapTheHighBitsAroundAndUseOnlyTheLowShiftBits() {
        // 0x81 is 1000_0001; rotating left by one moves the top bit into bit 0, giving 0000_0011,
        // or 0x03.
        assertEquals(0x03.toByte(), 0x81.toByte().rotateLeft(1))
        assertEquals(0x81.toByte(), 0x03.toByte().rotateRight(1))
        // For a byte, 8 acts as 0 and 9 as 1, so only the low three bits of the shift are used.
        assertEquals(0x81.toByte(), 0x81.toByte().rotateLeft(8))
        assertEquals(0x03.toByte(), 0x81.toByte().rotateLeft(9))
        assertEquals(0x0003.toShort(), 0x8001.toShort().rotateLeft(1))
        assertEquals(0x8001.toShort(), 0x0003.toShort().rotateRight(17))
    }

    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun genericArrayTypeNamesArraysOfArrays() {
        val type = GenericArrayTypeImpl(Array<IntArray>::class.java)
        assertEquals("int[][][]", type.typeName)
        assertEquals("java.util.List<java.lang.String>[]", GenericArrayTypeImpl(ListHolder::class.java.getField("list").genericType).toString())
        assertEquals(GenericArrayTypeImpl(String::class.java), GenericArrayTypeImpl(String::class.java))
    }

    @Test
    fun delegatingMapWritesReachTheBackingMap() {
        val backing = HashMap<String, Int>()
        val map: DelegatingMutableMap<String, Int> = object : DelegatingMutableMap<String, Int>, MutableMap<String, Int> by backing {
            override val map: MutableMap<String, Int> get() = backing
        }
        map["a"] = 1
        map.map["b"] = 2
        assertEquals(mapOf("a" to 1, "b" to 2), backing)
        // The cast passes only if DelegatingMutableMap is a MapDelegate, and its map must be
        // backing itself.
        assertSame(backing, (map as MapDelegate<String, Int>).map)
    }

    class ListHolder {
        @JvmField
        var list: List<String> = emptyList()
    }
}
