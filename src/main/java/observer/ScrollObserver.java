/*
 * Only declares the scroll callbacks; each receives the current and the previous scroll offsets.
 */
package observer;

public class ScrollObserver {

    public interface OnScrollListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);

        void onScrollStart(int x, int y, int oldX, int oldY);

        void onScrollEnd(int x, int y, int oldX, int oldY);
    }
}
