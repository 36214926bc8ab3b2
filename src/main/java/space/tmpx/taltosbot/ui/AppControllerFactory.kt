package space.tmpx.taltosbot.ui

/**
 * Creates the [AppController] for the companion's lazily initialized instance.
 */
internal object AppControllerFactory : () -> AppController {
    /**
     * Each call builds a new controller, so call it once.
     */
    override operator fun invoke(): AppController = AppController()
}
