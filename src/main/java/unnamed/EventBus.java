/*
 * Maps each registered object, by identity, to its annotated one-argument methods, found once at
 * register time by walking its class and superclasses. post collects the matching pairs while
 * holding the map's lock and invokes them after releasing it, so handlers may register, unregister
 * or post without the map changing under the loop. A handler's exception is logged and does not
 * stop the remaining calls. The static getters return AppState's session handle, not an instance
 * of this class.
 */
package unnamed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide event bus. register(this) subscribes the @Subscribe methods of an object (again
 * registering the same object changes nothing), post(event) calls, on the posting thread, every
 * subscribed method whose parameter type the event is an instance of.
 */
public class EventBus {

    /**
     * Identity keys mean two subscribers that are equal by equals() both stay registered.
     * Registering the same object again replaces its method list.
     */
    private final Map<Object, List<Method>> subscribers = new IdentityHashMap<>();

    /**
     * The bus held by AppState; the application sets it at start.
     */
    public static SessionHandle getSessionHandle() {
        return AppState.getSessionHandle();
    }

    public static SessionHandle getInstance() {
        return AppState.getSessionHandle();
    }

    public static SessionHandle getDefault() {
        return AppState.getSessionHandle();
    }

    public void register(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Bridge methods are skipped, so a generic handler is not also collected through
                // its synthetic bridge.
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterTypes().length == 1
                        && !m.isBridge()) {
                    // Lets private handler methods be invoked from post.
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }
        synchronized (subscribers) {
            subscribers.put(subscriber, methods);
        }
    }

    public void unregister(Object subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    public void post(Object event) {
        List<Object> targets;
        List<Method> calls = new ArrayList<>();
        synchronized (subscribers) {
            targets = new ArrayList<>();
            for (Map.Entry<Object, List<Method>> e : subscribers.entrySet()) {
                for (Method m : e.getValue()) {
                    // Matching is an instance check, so a handler for a supertype also gets
                    // subclass events. An object with two matching methods gets two calls.
                    if (m.getParameterTypes()[0].isInstance(event)) {
                        targets.add(e.getKey());
                        calls.add(m);
                    }
                }
            }
        }
        // Runs on the posting thread in the map's iteration order, which an IdentityHashMap does
        // not fix.
        for (int i = 0; i < calls.size(); i++) {
            try {
                calls.get(i).invoke(targets.get(i), event);
            } catch (InvocationTargetException e) {
                // Logs the handler's own exception, then goes on to the next target.
                Log.e("EventBus", "Could not dispatch " + event.getClass().getName() + " to "
                        + calls.get(i), e.getCause());
            } catch (IllegalAccessException e) {
                Log.e("EventBus", "Could not dispatch to " + calls.get(i), e);
            }
        }
    }
}
