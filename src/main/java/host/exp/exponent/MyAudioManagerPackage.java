/*
 * Supplies React Native with one native module, a MyAudioManager built on the given context, and
 * no view managers. Each call to createNativeModules builds a new module instance.
 */
package host.exp.exponent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers MyAudioManager with React Native: the app's getPackages() lists this package.
 */
public class MyAudioManagerPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // This is the only entry, so BridgeExample and the tests take the module at index 0.
    modules.add(new MyAudioManager(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
