package expo.modules.recordingsync

import kotlin.reflect.KType

/** Type metadata for [Int]. */
object AsyncFunctionWithPromiseType10 : Function0<KType> {
    /**
     * typeOf yields a non-nullable Int type here.
     */
    override fun invoke(): KType = kotlin.reflect.typeOf<Int>()
}
