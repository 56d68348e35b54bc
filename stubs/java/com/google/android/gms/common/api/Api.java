// Stand-in for Google Play services (not on this host): marks an API added to the client.
package com.google.android.gms.common.api;

public class Api {
}
