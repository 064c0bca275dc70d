/*
 * Callback fired when a route card's checkbox is toggled.
 */
package com.welbezo.smartpublict.listeners;

public interface CheckBoxStateListener {
    void onCheckBoxPressed();
}
