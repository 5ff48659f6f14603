/*
 * Single-method callback contract whose method takes no arguments.
 */
package com.brivovia.android;

public interface ServiceCallbacks2 {
    void doSomething();
}
