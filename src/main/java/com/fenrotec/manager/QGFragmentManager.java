/*
 * Stack of SDK screens for one Activity. Each add hides the current top and places the new
 * fragment in the content area. Removals go through popTo, which shows the new top and calls its
 * onBackForeground. Transactions are executed at once, so callers can look up views as soon as a
 * call returns.
 */
package com.fenrotec.manager;

import android.app.Activity;
import android.app.FragmentManager;

import com.fenrotec.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面栈：界面加在 Activity 的内容区，back 与 forceBack 回到栈内之前的界面
 */
public class QGFragmentManager {

    /**
     * Only one instance exists, bound to a single Activity.
     */
    private static QGFragmentManager instance;

    private final Activity activity;
    private final List<BaseFragment> stack = new ArrayList<BaseFragment>();

    private QGFragmentManager(Activity activity) {
        this.activity = activity;
    }

    public static synchronized QGFragmentManager getInstance(Activity activity) {
        // Asking with another Activity replaces the instance, which drops the old stack. For
        // example, GameHost's second Activity starts empty.
        if (instance == null || instance.activity != activity) {
            instance = new QGFragmentManager(activity);
        }
        return instance;
    }

    public void add(BaseFragment fragment) {
        FragmentManager fm = activity.getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();
        // Hides the previous top so that only the newest screen is visible.
        if (!stack.isEmpty()) {
            ft.hide(stack.get(stack.size() - 1));
        }
        ft.add(android.R.id.content, fragment).commitAllowingStateLoss();
        // Runs the transaction now, so the fragment's view exists when add returns.
        fm.executePendingTransactions();
        stack.add(fragment);
    }

    /** 回到栈内该类的界面；栈内没有时换成一个新的 */
    public void back(Class<? extends BaseFragment> fragmentClass) {
        // Searches from the top down, so the nearest instance of the class wins.
        int index = stack.size() - 1;
        while (index >= 0 && stack.get(index).getClass() != fragmentClass) {
            index--;
        }
        // When the class is not in the stack, every screen is removed and a new one is added
        // through its no-argument constructor. For example, [A, B] with back(C) gives [C].
        if (index < 0) {
            popTo(0);
            try {
                add(fragmentClass.newInstance());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Keeps the match on top. For example, [A, B, C] with back(B) calls popTo(2), which
            // removes C and shows B again.
            popTo(index + 1);
        }
    }

    /** 关掉栈顶界面；没有界面了则关闭 Activity */
    public void forceBack() {
        // Removes only the top screen. When that leaves the stack empty, the Activity is closed.
        popTo(stack.size() - 1);
        if (stack.isEmpty()) {
            activity.finish();
        }
    }

    private void popTo(int size) {
        // A size at or above the current size changes nothing and calls no onBackForeground.
        if (stack.size() <= size) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();
        while (stack.size() > size) {
            ft.remove(stack.remove(stack.size() - 1));
        }
        if (!stack.isEmpty()) {
            ft.show(stack.get(stack.size() - 1));
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        if (!stack.isEmpty()) {
            // Called after the transaction has executed, so the screen's views are shown by the
            // time it refreshes them.
            stack.get(stack.size() - 1).onBackForeground();
        }
    }
}
