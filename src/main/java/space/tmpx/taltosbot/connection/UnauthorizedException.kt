package space.tmpx.taltosbot.connection

/** The device token was rejected. */
internal class UnauthorizedException : Exception("Device token rejected")
