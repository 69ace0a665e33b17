/*
 * Declares the package-scoped C2D_MESSAGE permission name as a string constant for code use.
 */
package com.norlanex.alnorio;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.norlanex.alnorio.permission.C2D_MESSAGE";
	}
}
