package host.exp.exponent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part, since JavaScript can't run here: gets the module from
 * MyAudioManagerPackage and calls its methods by name, as the bridge does. Run as
 * {@code mvn -q test -Dtest=BridgeExample -Dcalls="init;activateSCO;scoState"}: each
 * {@code ;}-separated call is a method name with space-separated string arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

  /** What the module emitted to JavaScript, as "NAME DATA". */
  static final List<String> events = new ArrayList<>();

  /** React Native's context over the application, its event emitter printing and recording. */
  static ReactApplicationContext context() {
    return new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        RCTDeviceEventEmitter emitter = (name, data) -> {
          events.add(name + " " + data);
          System.out.println("event " + name + " " + data);
        };
        return type.cast(emitter);
      }
    };
  }

  /**
   * Calls the module's @ReactMethod NAME with the arguments and, where it takes one, a promise, then
   * idles the main looper. Holds "resolved VALUE" or "rejected MESSAGE" once the promise settles.
   */
  static AtomicReference<String> call(NativeModule module, String name, Object... args) throws Exception {
    AtomicReference<String> result = new AtomicReference<>();
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
        List<Object> parameters = new ArrayList<>(Arrays.asList(args));
        if (method.getParameterCount() > args.length) {
          parameters.add(new PromiseImpl(values -> settle(name, result, "resolved " + values[0]), null) {
            @Override
            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
              settle(name, result, "rejected " + (message != null ? message : throwable.getMessage()));
            }
          });
        }
        method.setAccessible(true);
        method.invoke(module, parameters.toArray());
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }

  private static void settle(String name, AtomicReference<String> result, String value) {
    if (result.compareAndSet(null, value)) {
      System.out.println(name + " -> " + value);
    }
  }

  @Test
  public void run() throws Exception {
    ReactApplicationContext context = context();
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    NativeModule module = new MyAudioManagerPackage().createNativeModules(context).get(0);
    for (String call : System.getProperty("calls", "").split(";")) {
      String[] words = call.trim().split(" ");
      call(module, words[0], (Object[]) Arrays.copyOfRange(words, 1, words.length));
    }
  }
}
