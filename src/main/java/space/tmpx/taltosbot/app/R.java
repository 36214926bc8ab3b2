package space.tmpx.taltosbot.app;

public final class R {
	private R(){}

}
