/*
 * Rotates bytes and shorts by a count taken modulo their width. Masking before ushr keeps sign
 * bits out, and a count of zero leaves the value unchanged.
 */
package unnamed

@SinceKotlin(version = "1.6")
public fun Byte.rotateLeft(bitCount: Int): Byte {
    val shift = bitCount and 7
    // E.g. 0x81 rotated left by 1: ushr gives 1 and shl gives low byte 0x02, so the result is
    // 0x03.
    return ((toInt() and 0xFF) ushr (8 - shift) or (toInt() shl shift)).toByte()
}

@SinceKotlin(version = "1.6")
public fun Short.rotateLeft(bitCount: Int): Short {
    val shift = bitCount and 0xF
    return ((toInt() and 0xFFFF) ushr (16 - shift) or (toInt() shl shift)).toShort()
}

@SinceKotlin(version = "1.6")
public fun Byte.rotateRight(bitCount: Int): Byte {
    val shift = bitCount and 7
    return ((toInt() and 0xFF) ushr shift or (toInt() shl (8 - shift))).toByte()
}

@SinceKotlin(version = "1.6")
public fun Short.rotateRight(bitCount: Int): Short {
    val shift = bitCount and 0xF
    return ((toInt() and 0xFFFF) ushr shift or (toInt() shl (16 - shift))).toShort()
}
