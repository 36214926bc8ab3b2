package space.tmpx.taltosbot;

public final class R {
	private R(){}

	public static final class drawable {
		public static int ic_launcher = 0x7f040006;

		private drawable(){}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;
		public static int ic_launcher_round = 0x7f080001;

		private mipmap(){}
	}

}
