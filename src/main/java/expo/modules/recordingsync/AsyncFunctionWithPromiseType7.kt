package expo.modules.recordingsync

import kotlin.reflect.KType

/** Type metadata for [String]. */
object AsyncFunctionWithPromiseType7 : Function0<KType> {
    /**
     * typeOf yields a non-nullable String type here.
     */
    override fun invoke(): KType = kotlin.reflect.typeOf<String>()
}
