package alnorio;

public final class Manifest  {

	public static final class permission  {

		/**
		 * Permission to receive remote notifications from the Google Play Services.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.norlanex.alnorio.permission.C2D_MESSAGE";
	}
}
