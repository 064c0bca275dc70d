package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * An API token that GoogleApiClient.Builder.addApi takes.
 */
public final class Api {
}
