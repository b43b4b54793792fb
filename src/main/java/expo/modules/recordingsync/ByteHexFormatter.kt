/*
 * Turns one byte into two lowercase hex digits for joinToString.
 */
package expo.modules.recordingsync

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
