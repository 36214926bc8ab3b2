package space.tmpx.taltosbot.connection

/** The server answered but reported an error. */
class ServerErrorException(message: String) : Exception(message)
