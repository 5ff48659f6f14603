// Stand-in for the platform interface that Fresco 0.14 still uses and that newer Android releases
// (and so Robolectric's SDK 35) no longer ship.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
