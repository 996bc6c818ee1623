/*
 * Base for the SDK's login screens. It resolves layouts, views and strings from "R.type.name" text
 * at run time and routes clicks to onClicks by view id. It moves between screens through
 * QGFragmentManager. It also holds the steps shared after a login answer, which are the real-name
 * decision and closing the Activity, and the per-app file of saved accounts. mActivity is set in
 * onAttach and mRootView in onCreateView, and every lookup helper relies on both.
 */
package com.fenrotec.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.fragment.login.CerificationFragment;
import com.fenrotec.fragment.login.CerificationNode;
import com.fenrotec.manager.DataManager;
import com.fenrotec.manager.QGFragmentManager;
import com.fenrotec.utils.QGSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 界面的基类：按名字取布局与控件，界面栈由 QGFragmentManager 管理
 */
public abstract class BaseFragment extends Fragment {

    /**
     * File name inside the app's files directory. Every screen reads and rewrites this same file.
     */
    private static final String ACCOUNT_FILE = "qg_account_info";
    /**
     * Key passed to QGSdkUtils.encryptAES for each saved password.
     */
    private static final String ACCOUNT_KEY = "AES_KEY_PLACEHOLDER";

    protected Activity mActivity;
    protected View mRootView;
    protected boolean mIsSupportBack = true;
    protected String mTag;

    /**
     * Subclasses attach this one listener to their buttons, and each onClicks tells the buttons
     * apart by view id.
     */
    protected View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClicks(v.getId());
        }
    };

    protected abstract String getTitle();

    /** 布局名，如 "R.layout.x" */
    protected abstract String getRootName();

    protected abstract void onRootViewInflated(View rootView);

    public void onClicks(int viewId) {
    }

    /** 重新回到栈顶时调用 */
    public void onBackForeground() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager attaches the returned view to the
        // container itself. Subclasses find their views in onRootViewInflated, which runs before
        // this method returns.
        mRootView = inflater.inflate(getResId(getRootName()), container, false);
        onRootViewInflated(mRootView);
        return mRootView;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    protected View findView(String name) {
        // Valid only once mRootView exists, that is, from onRootViewInflated onward.
        return mRootView.findViewById(getResId(name));
    }

    /** "R.type.name" 对应的资源 id */
    protected int getResId(String name) {
        // For example "R.id.qg_active_btn" splits into R, id and qg_active_btn, and parts[1] gives
        // the type and parts[2] the name. A string with fewer than three dot-separated parts
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = name.split("\\.");
        // Needs mActivity from onAttach. An unknown name gives 0 rather than an exception.
        return mActivity.getResources().getIdentifier(parts[2], parts[1], mActivity.getPackageName());
    }

    protected String getString(String name) {
        return mActivity.getString(getResId(name));
    }

    protected void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    protected void back(Class<? extends BaseFragment> fragmentClass) {
        QGFragmentManager.getInstance(mActivity).back(fragmentClass);
    }

    protected void forceBack() {
        QGFragmentManager.getInstance(mActivity).forceBack();
    }

    /**
     * Builds the dialog on the given fragment's Activity. Its OK button only dismisses it.
     */
    protected void showLimitedDialog(BaseFragment fragment, String message) {
        new AlertDialog.Builder(fragment.mActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected boolean isNeedActive(QGUserInfo userInfo) {
        return userInfo.getNeedActive() == 1;
    }

    /** 登录应答要求实名时进入实名认证，否则登录结束 */
    protected void switchToCerificationFragment(CerificationNode node) {
        // Reads the latest stored answer, so after activation or real-name screens it sees that
        // screen's answer, not the first login answer.
        QGUserInfo userInfo = (QGUserInfo) DataManager.getInstance().getData("userInfo");
        if (node == CerificationNode.ON_LOGIN && userInfo != null && userInfo.getCheckrealname() == 1) {
            BaseFragment fragment = new CerificationFragment();
            // The auth token travels as the tag, and CerificationFragment sends it as authToken.
            fragment.setTag(userInfo.getAuthtoken());
            QGFragmentManager.getInstance(mActivity).add(fragment);
        } else {
            // Closing the Activity ends the login flow, which GameHost detects through
            // isFinishing.
            mActivity.finish();
        }
    }

    /** 本机保存的账号，旧的在前：account、AES 加密的 password、loginTime */
    protected JSONArray readAccountInfoFromFile() {
        File file = new File(mActivity.getFilesDir(), ACCOUNT_FILE);
        try {
            if (file.exists()) {
                // The file holds a JSON array as UTF-8 text.
                return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // A file that cannot be read or parsed is reported here, and an empty list is returned
            // in its place.
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /** password 为 null 时删除该账号，否则以今天的日期保存为最新的账号 */
    protected void saveAccountInfo(String account, String password) {
        // The list is rebuilt without any entry for this account, so each account appears at most
        // once. For example, saving b over [a, b, c] gives [a, c, b], with the newest entry last.
        JSONArray old = readAccountInfoFromFile();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < old.length(); i++) {
                JSONObject info = old.getJSONObject(i);
                if (!account.equals(info.optString("account"))) {
                    array.put(info);
                }
            }
            // A null password stops here after the removal, so the account is simply dropped from
            // the file.
            if (password != null) {
                array.put(new JSONObject()
                        .put("account", account)
                        .put("password", QGSdkUtils.encryptAES(password, ACCOUNT_KEY))
                        .put("loginTime", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())));
            }
            // Rewrites the whole file with the new array.
            FileOutputStream out = new FileOutputStream(new File(mActivity.getFilesDir(), ACCOUNT_FILE));
            try {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, so callers carry on whether or not the save worked.
            e.printStackTrace();
        }
    }
}
