package util;

import utils.MessageEvent;

/**
 * An event from the chat page's bridge; it is ChatActivity's MessageEvent, code as its type.
 */
public class BridgeEvent extends MessageEvent<Object> {

    public BridgeEvent(Object data, int code) {
        super(data, code);
    }
}
