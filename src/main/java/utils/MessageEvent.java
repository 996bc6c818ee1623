/*
 * An immutable pair of an int type code and a payload. The payload's class depends on the code:
 * the test expects a JSONObject for 175 and a String for 183.
 */
package utils;

/**
 * An event for ChatActivity: the type code says what happened, data carries what its handler reads.
 */
public class MessageEvent<T> {
    private T data;
    private int type;

    public MessageEvent(T data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
