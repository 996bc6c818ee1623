/*
 * Watches every global layout of the Activity's decor view and compares the visible window height
 * with a stored baseline. A drop of more than KEYBOARD_MIN_HEIGHT is reported as the keyboard
 * showing and a rise of more than that as the keyboard hiding, each with the size of the change in
 * px. The baseline moves only when one of those reports is made.
 */
package utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells show and hide of the soft keyboard from the change of the decor view's visible height.
 */
public class SoftKeyboardListener {
    /** A change smaller than this (px) is a bar, not the keyboard. */
    private static final int KEYBOARD_MIN_HEIGHT = 200;
    private View rootView;
    private int rootViewVisibleHeight;
    private OnSoftKeyboardChangeListener listener;

    private SoftKeyboardListener(Activity activity, OnSoftKeyboardChangeListener listener) {
        this.listener = listener;
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // The first layout only records the baseline, so no event fires for it.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }
                // Example: with a baseline of 2000 and a visible height of 1200, keyboardShow(800)
                // fires and 1200 becomes the new baseline. A 150 px change from a bar passes
                // neither test and leaves the baseline as it is.
                if (rootViewVisibleHeight - visibleHeight > KEYBOARD_MIN_HEIGHT) {
                    SoftKeyboardListener.this.listener.keyboardShow(rootViewVisibleHeight - visibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (visibleHeight - rootViewVisibleHeight > KEYBOARD_MIN_HEIGHT) {
                    SoftKeyboardListener.this.listener.keyboardHide(visibleHeight - rootViewVisibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyboardChangeListener listener) {
        // The new instance isn't stored anywhere. The layout listener registered in the
        // constructor keeps it reachable for as long as the decor view lives.
        new SoftKeyboardListener(activity, listener);
    }

    public interface OnSoftKeyboardChangeListener {
        void keyboardShow(int height);

        void keyboardHide(int height);
    }
}
