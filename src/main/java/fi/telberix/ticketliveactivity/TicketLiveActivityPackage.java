package fi.telberix.ticketliveactivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers TicketLiveActivityModule with React Native, which creates native modules through a
 * package; the module's constructor is package-private.
 */
public class TicketLiveActivityPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the given context and returns it in an immutable
        // one-element list.
        return Collections.singletonList(new TicketLiveActivityModule(reactContext));
    }
}
