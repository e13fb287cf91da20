/* Stand-in for React Native (its bridge needs a native library that cannot run here): only the members this project calls. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
