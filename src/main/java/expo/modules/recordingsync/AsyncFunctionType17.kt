package expo.modules.recordingsync

import expo.modules.kotlin.Promise
import kotlin.reflect.KType

/** Type metadata for [Promise]. */
object AsyncFunctionType17 : Function0<KType> {
    /**
     * typeOf is reified, so the full KType is built here.
     */
    override fun invoke(): KType = kotlin.reflect.typeOf<Promise>()
}
