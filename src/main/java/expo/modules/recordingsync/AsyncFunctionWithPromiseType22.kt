package expo.modules.recordingsync

import kotlin.reflect.KType

/** Type metadata for [Boolean]. */
object AsyncFunctionWithPromiseType22 : Function0<KType> {
    /**
     * typeOf yields a non-nullable Boolean type here.
     */
    override fun invoke(): KType = kotlin.reflect.typeOf<Boolean>()
}
