package expo.modules.recordingsync

import kotlin.reflect.KType

/** Type metadata for a nullable [String]. */
object AsyncFunctionWithPromiseType25 : Function0<KType> {
    /**
     * The '?' is part of the KType; removing it changes the type.
     */
    override fun invoke(): KType = kotlin.reflect.typeOf<String?>()
}
