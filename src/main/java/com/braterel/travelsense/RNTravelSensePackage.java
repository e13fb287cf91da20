package com.braterel.travelsense;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNTravelSenseServiceModule with React Native, which creates native modules through a
 * package.
 */
public class RNTravelSensePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Exactly one module, so Host.module, which takes the first, gets
        // RNTravelSenseServiceModule.
        return Collections.singletonList(new RNTravelSenseServiceModule(reactContext));
    }
}
