/*
 * Resource accessor whose drawable, font and string groups are empty; readBytes suspends while it
 * loads a resource's raw bytes by path.
 */
package space.tmpx.taltosbot.app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi

@ExperimentalResourceApi
internal object Res {
  object drawable {
  }

  object font {
  }

  object string {
  }

  @OptIn(InternalResourceApi::class) public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes(path)
}
