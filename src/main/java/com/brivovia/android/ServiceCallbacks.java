/*
 * Single-method callback contract whose method receives one int value.
 */
package com.brivovia.android;

public interface ServiceCallbacks {
    void doSomething(int value);
}
