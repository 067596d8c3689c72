// Stand-in for JMessage's event bus (cn.jpush.im.android.eventbus.EventBus): post(event) calls, on every
// registered receiver, its public onEvent(T) at once and its public onEventMainThread(T) on the main
// thread, for each T the event is an instance of.
package cn.jpush.im.android.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final List<Object> receivers = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object receiver) {
        if (!receivers.contains(receiver)) receivers.add(receiver);
    }

    public void post(final Object event) {
        for (final Object receiver : receivers) {
            for (final Method m : receiver.getClass().getMethods()) {
                if (m.getParameterTypes().length != 1 || !m.getParameterTypes()[0].isInstance(event)) continue;
                // Only onEvent and onEventMainThread are looked for; onEventBackgroundThread and
                // onEventAsync receivers, which the library supports, are never called here.
                if (m.getName().equals("onEvent")
                        || (m.getName().equals("onEventMainThread") && Looper.myLooper() == Looper.getMainLooper())) {
                    deliver(m, receiver, event);
                } else if (m.getName().equals("onEventMainThread")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(m, receiver, event);
                        }
                    });
                }
            }
        }
    }

    private static void deliver(Method m, Object receiver, Object event) {
        try {
            m.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
