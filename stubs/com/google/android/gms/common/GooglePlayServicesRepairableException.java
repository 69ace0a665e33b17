// Stand-in for Google Play services' exception for a Play services app that the user can repair; the stand-in
// never meets one, but the app catches it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
