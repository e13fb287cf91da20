/* Stand-in for React Native (its bridge needs a native library that cannot run here): only the members this project calls. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript side's event emitter; the host hands one in through ReactApplicationContext.registerJSModule. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
