/*
 * Compile-time constants holding this build's version name, version code and build epoch.
 */
package space.tmpx.taltosbot

object BuildEnv {
    const val VERSION_NAME = "0.1.6"
    const val VERSION_CODE = 1466382
    const val BUILD_EPOCH = 1792050142798L
}
