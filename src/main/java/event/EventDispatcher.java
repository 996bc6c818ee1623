package event;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the bridge's events on EventBus's default bus, where ChatActivity subscribes.
 */
public class EventDispatcher {
    private static final EventDispatcher defaultInstance = new EventDispatcher();

    public static EventDispatcher getDefault() {
        return defaultInstance;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
