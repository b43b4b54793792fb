package expo.modules.recordingsync

import kotlin.reflect.KType

/** Type metadata for [Double]. */
object AsyncFunctionWithPromiseType12 : Function0<KType> {
    /**
     * typeOf yields a non-nullable Double type here.
     */
    override fun invoke(): KType = kotlin.reflect.typeOf<Double>()
}
