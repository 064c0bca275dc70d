/*
 * Callback that lets another component trigger an action in routes.
 */
package com.welbezo.smartpublict.listeners;

public interface RoutesFragmentMethodCaller {

    void callTheMethodInRoutes();
}
