/*
 * Supplies the reflected KType of Promise as a zero-argument function.
 */
package expo.modules.chitupush

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider14 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
