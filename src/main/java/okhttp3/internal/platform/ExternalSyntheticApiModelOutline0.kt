/*
 * Exposes one static helper that returns the cache's entry for a class.
 */
package okhttp3.internal.platform

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object `Jdk9Platform$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m(cache: `ClassValueCtorCache$cache$1`, c: Class<*>): Any? = cache[c]
}
