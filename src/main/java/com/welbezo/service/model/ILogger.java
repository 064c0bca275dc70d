/*
 * Contract for receiving log messages, each as a single string.
 */
package com.welbezo.service.model;

public interface ILogger {
    public void log(String message);
}
