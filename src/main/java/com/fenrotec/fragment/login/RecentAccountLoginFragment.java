/*
 * Shows the most recently used saved account with a one-tap login, and lets the user switch to or
 * delete other saved accounts from a popup list under the account row. Saved entries are read from
 * the account file newest first into mAccountInfos. The chosen account and password are kept both
 * in fields and in DataManager under accountFromFile and passwordFromFile, so a reload on
 * returning to the foreground keeps the selection. Login disables the button and back navigation,
 * then sends either a name-and-password request or a token request, and the callbacks either move
 * on to the next step or restore the controls.
 */
package com.fenrotec.fragment.login;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrotec.constant.Constant;
import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.fragment.BaseFragment;
import com.fenrotec.manager.DataManager;
import com.fenrotec.manager.LoginManager;
import com.fenrotec.manager.QGFragmentManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;
import com.fenrotec.plugin.PluginManager;
import com.fenrotec.plugin.PluginNode;
import com.fenrotec.plugin.PluginStatus;
import com.fenrotec.utils.QGSdkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentAccountLoginFragment extends BaseFragment {
    /**
     * At most three rows of 52dp are shown in the popup before the list scrolls;
     * resolveDropdownHeight turns these into pixels.
     */
    private static final int DROPDOWN_MAX_VISIBLE = 3;
    private static final int DROPDOWN_ITEM_HEIGHT_DP = 52;

    private View mClose;
    private TextView mAccountView;
    private TextView mRecentBadge;
    private TextView mLoginTimeView;
    private View mAccountRow;
    private ImageView mArrow;
    private Button mLoginButton;
    private View mOtherLogin;

    /**
     * The chosen account and its secret, which may be a plain password or an auth token (see
     * submitLogin); loadAccounts turns missing DataManager values into empty strings, so these are
     * never null once the view is inflated.
     */
    private String mAccount;
    private String mPassword;
    private String mLoginTime;

    /**
     * Saved entries with index 0 being the newest, which drives the recent badge and the default
     * choice; starts empty rather than null so length checks work before the first load.
     */
    private JSONObject[] mAccountInfos = new JSONObject[0];
    private PopupWindow mDropdown;

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getRootName() {
        return "R.layout.qg_fragment_recent_account_login";
    }

    @Override
    protected void onRootViewInflated(View rootView) {
        // Views are looked up by resource name strings through the base class, so the layout must
        // define every one of these ids.
        mAccountView = (TextView) findView("R.id.qg_recent_login_account");
        mRecentBadge = (TextView) findView("R.id.qg_recent_login_badge");
        mLoginTimeView = (TextView) findView("R.id.qg_recent_login_time");
        mAccountRow = findView("R.id.qg_recent_login_account_row");
        mArrow = (ImageView) findView("R.id.qg_recent_login_arrow");
        mLoginButton = (Button) findView("R.id.qg_recent_login_btn");
        mOtherLogin = findView("R.id.qg_recent_login_other");
        mClose = findView("R.id.qg_recent_login_close");
        mAccountRow.setOnClickListener(listener);
        mArrow.setOnClickListener(listener);
        mLoginButton.setOnClickListener(listener);
        mOtherLogin.setOnClickListener(listener);
        mClose.setOnClickListener(listener);
        loadAccounts();
    }

    /**
     * Rebuilds the account list from the file and resolves what the top of the screen should show,
     * either the account already chosen in DataManager or, if none, the newest saved one.
     */
    private void loadAccounts() {
        Object account = DataManager.getInstance().getData("accountFromFile");
        Object password = DataManager.getInstance().getData("passwordFromFile");
        mAccount = account == null ? "" : String.valueOf(account);
        mPassword = password == null ? "" : String.valueOf(password);
        JSONArray array = readAccountInfoFromFile();
        List<JSONObject> list = new ArrayList<>();
        // The file lists entries oldest first, so reading backwards makes index 0 the newest; a
        // file of [a, b, c] becomes [c, b, a], and an entry that is not an object is logged and
        // skipped.
        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                list.add(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mAccountInfos = list.toArray(new JSONObject[list.size()]);

        // 调起账号登录时，若尚未选过账号，默认展示最近一次记录的账号
        boolean shouldDefaultMostRecent = TextUtils.isEmpty(mAccount) && mAccountInfos.length > 0;
        if (shouldDefaultMostRecent) {
            // applyAccount already binds the text and the arrow, so returning here avoids doing it
            // twice.
            applyAccount(mAccountInfos[0]);
            return;
        }

        if (mAccountInfos.length > 0) {
            // Only the login time is taken from the matching entry; the password stays as read
            // from DataManager.
            for (JSONObject info : mAccountInfos) {
                try {
                    if (mAccount.equals(info.getString("account"))) {
                        if (info.has("loginTime")) {
                            mLoginTime = info.getString("loginTime");
                        }
                        break;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        bindAccountText();
        updateArrowVisibility();
    }

    /**
     * With fewer than two accounts there is nothing to switch to, so the arrow is hidden and any
     * open popup is closed; the rotation is reset because a dropdown may have left it at 180
     * degrees.
     */
    private void updateArrowVisibility() {
        boolean hasMultipleAccounts = mAccountInfos != null && mAccountInfos.length >= 2;
        if (mArrow != null) {
            mArrow.setVisibility(hasMultipleAccounts ? View.VISIBLE : View.GONE);
            mArrow.setRotation(0f);
        }
        if (!hasMultipleAccounts) {
            dismissDropdown();
        }
    }

    /**
     * The recent badge is shown only when the displayed account equals the newest entry; when no
     * login time is known, today's date in yyyy-MM-dd form fills the time text.
     */
    private void bindAccountText() {
        mAccountView.setText(maskAccount(mAccount));
        boolean isRecent;
        if (mAccountInfos.length > 0) {
            try {
                isRecent = mAccount.equals(mAccountInfos[0].getString("account"));
            } catch (JSONException e) {
                isRecent = false;
            }
        } else {
            isRecent = false;
        }
        mRecentBadge.setVisibility(isRecent ? View.VISIBLE : View.GONE);
        String loginTime = TextUtils.isEmpty(mLoginTime) ? today() : mLoginTime;
        mLoginTimeView.setText(String.format(Locale.getDefault(), getString("R.string.qg_recent_account_login_time"), loginTime));
    }

    private String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * Masks only strings of exactly 11 digits, keeping the first three and last four, so
     * "12345678901" becomes "123****8901"; any other value is shown as is, and null becomes an
     * empty string.
     */
    private String maskAccount(String account) {
        if (account != null && account.length() == 11 && QGSdkUtils.isNumeric(account)) {
            return account.substring(0, 3) + "****" + account.substring(account.length() - 4);
        }
        return account == null ? "" : account;
    }

    /**
     * Makes the given entry the current account: its stored password is decrypted, then fields and
     * DataManager are updated so later reloads keep this choice. Both the account and the password
     * are read before any field changes, so a missing key or a decrypt failure leaves the previous
     * selection untouched.
     */
    private void applyAccount(JSONObject info) {
        try {
            String account = info.getString("account");
            String password = QGSdkUtils.decryptAES(info.getString("password"), "AES_KEY_PLACEHOLDER");
            mAccount = account;
            mPassword = password;
            mLoginTime = info.has("loginTime") ? info.getString("loginTime") : today();
            DataManager.getInstance().putData("accountFromFile", account);
            DataManager.getInstance().putData("passwordFromFile", password);
            bindAccountText();
            updateArrowVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canShowDropdown() {
        return mAccountInfos != null && mAccountInfos.length >= 2;
    }

    private void toggleDropdown() {
        if (!canShowDropdown()) {
            return;
        }
        if (mDropdown != null && mDropdown.isShowing()) {
            dismissDropdown();
        } else {
            showDropdown();
        }
    }

    /**
     * Any previous popup is closed first so only one exists, then the list is built, sized to the
     * account row's width and shown 6 pixels below that row.
     */
    private void showDropdown() {
        dismissDropdown();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ScrollView panel = (ScrollView) inflater.inflate(getResId("R.layout.qg_recent_account_dropdown"), null, false);
        final LinearLayout list = panel.findViewById(getResId("R.id.qg_recent_dropdown_list"));
        populateDropdown(list);

        int width = mAccountRow.getWidth();
        int height = resolveDropdownHeight(list, width);
        mDropdown = new PopupWindow(panel, width, height, true);
        // A background plus outside-touchable and focusable lets a touch outside or the back key
        // close the popup; the dismiss listener then resets the arrow, because those closes bypass
        // dismissDropdown.
        mDropdown.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDropdown.setOutsideTouchable(true);
        mDropdown.setFocusable(true);
        mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mArrow != null) {
                    mArrow.setRotation(0f);
                }
            }
        });

        mDropdown.showAsDropDown(mAccountRow, 0, 6);
        if (mArrow != null) {
            mArrow.setRotation(180f);
        }
    }

    /**
     * Measures the list at the row's exact width with unbounded height to get its natural height,
     * adds 8dp of padding, and caps it at three rows. At density 2 the padding is 16px and the cap
     * is 312 + 16 = 328px, so four 104px rows (432px with padding) are cut to 328px and scroll,
     * while two rows stay at 224px.
     */
    private int resolveDropdownHeight(LinearLayout list, int width) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        int listPadding = (int) (8 * density + 0.5f);
        list.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int contentHeight = list.getMeasuredHeight() + listPadding;
        int maxHeight = (int) (DROPDOWN_MAX_VISIBLE * DROPDOWN_ITEM_HEIGHT_DP * density + 0.5f) + listPadding;
        return Math.min(contentHeight, maxHeight);
    }

    /**
     * Clears the container first because the delete handler calls this again on the same list to
     * rebuild it in place.
     */
    private void populateDropdown(LinearLayout list) {
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        final int count = mAccountInfos.length;
        for (int i = 0; i < count; i++) {
            final JSONObject info = mAccountInfos[i];
            View item = inflater.inflate(getResId("R.layout.qg_recent_account_dropdown_item"), list, false);
            TextView account = item.findViewById(getResId("R.id.qg_recent_dropdown_item_account"));
            TextView recent = item.findViewById(getResId("R.id.qg_recent_dropdown_item_badge"));
            TextView time = item.findViewById(getResId("R.id.qg_recent_dropdown_item_time"));
            View content = item.findViewById(getResId("R.id.qg_recent_dropdown_item_content"));
            View delete = item.findViewById(getResId("R.id.qg_recent_dropdown_item_delete"));
            View divider = item.findViewById(getResId("R.id.qg_recent_dropdown_item_divider"));

            try {
                account.setText(maskAccount(info.getString("account")));
                recent.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
                String loginTime = info.has("loginTime") ? info.getString("loginTime") : today();
                time.setText(String.format(Locale.getDefault(), getString("R.string.qg_recent_account_login_time"), loginTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (divider != null) {
                // The last row hides its divider so no line is drawn below the final entry.
                divider.setVisibility(i == count - 1 ? View.GONE : View.VISIBLE);
            }

            // Each listener keeps its own row's entry, so it acts on that account even after the
            // array is rebuilt.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyAccount(info);
                    dismissDropdown();
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String account = info.getString("account");
                        // A null password is saved for this account, and loadAccounts then
                        // re-reads the stored list, so the checks below see whatever the file now
                        // holds.
                        saveAccountInfo(account, null);
                        // mAccount still holds the displayed account after the reload, because
                        // loadAccounts reads it back from DataManager; this comparison tells
                        // whether the shown account was the one deleted.
                        boolean removedRecent = account.equals(mAccount);
                        loadAccounts();
                        // With no saved accounts left, this screen has nothing to offer, so it
                        // turns auto login off and returns to the full account login screen.
                        if (mAccountInfos.length == 0) {
                            dismissDropdown();
                            LoginManager.getInstance().isAutoLogin = false;
                            back(AccountLoginFragment.class);
                            return;
                        }
                        if (removedRecent) {
                            applyAccount(mAccountInfos[0]);
                        }
                        // When only one account remains, loadAccounts has already closed the popup
                        // through updateArrowVisibility, so this just stops before rebuilding.
                        if (!canShowDropdown()) {
                            dismissDropdown();
                            return;
                        }
                        populateDropdown(list);
                        if (mDropdown != null && mDropdown.isShowing()) {
                            // The popup is resized in place so the shorter list does not leave
                            // empty space below it.
                            mDropdown.update(mAccountRow.getWidth(), resolveDropdownHeight(list, mAccountRow.getWidth()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            list.addView(item);
        }
    }

    /**
     * Dropping the reference after dismissing keeps the mDropdown checks in toggleDropdown and the
     * delete handler accurate; calling this when nothing is open only resets the arrow.
     */
    private void dismissDropdown() {
        if (mDropdown != null) {
            if (mDropdown.isShowing()) {
                mDropdown.dismiss();
            }
            mDropdown = null;
        }
        if (mArrow != null) {
            mArrow.setRotation(0f);
        }
    }

    @Override
    public void onClicks(int viewId) {
        // Closing clears any pending userInfo result, the same key the login requests store under,
        // before finishing the activity.
        if (mClose != null && viewId == mClose.getId()) {
            dismissDropdown();
            DataManager.getInstance().remove("userInfo");
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.finish();
            }
            return;
        }

        // Switching to another account stores "0" under agreementCheck and turns auto login off
        // before going back to the full login screen. mOtherLogin and mLoginButton are read
        // without null checks, so clicks must only arrive after onRootViewInflated.
        if (viewId == mOtherLogin.getId()) {
            dismissDropdown();
            LoginManager.getInstance().isAutoLogin = false;
            QGSdkUtils.saveString(mActivity, "agreementCheck", "0");
            back(AccountLoginFragment.class);
            return;
        }

        if ((mArrow != null && viewId == mArrow.getId()) || (mAccountRow != null && viewId == mAccountRow.getId())) {
            toggleDropdown();
            return;
        }

        if (viewId == mLoginButton.getId()) {
            dismissDropdown();
            submitLogin();
        }
    }

    @Override
    public void onBackForeground() {
        restoreInteractiveState();
        loadAccounts();
    }

    @Override
    public void onDestroyView() {
        // The popup is anchored to a view of this fragment, so it is closed before that view is
        // torn down.
        dismissDropdown();
        super.onDestroyView();
    }

    /**
     * Undoes what submitLogin disables, re-enabling back navigation and the login button.
     */
    private void restoreInteractiveState() {
        mIsSupportBack = true;
        if (mLoginButton != null) {
            mLoginButton.setEnabled(true);
        }
    }

    private void submitLogin() {
        // Both values must be present; an empty password means the saved entry cannot be used, so
        // the user is told to pick another account.
        if (TextUtils.isEmpty(mAccount) || TextUtils.isEmpty(mPassword)) {
            showToast("登录信息已失效，请使用其他账号登录");
            return;
        }
        // Back and the button stay disabled until a result arrives, which stops a second request
        // being sent.
        mIsSupportBack = false;
        mLoginButton.setEnabled(false);
        // Stored secrets longer than 30 characters are treated as auth tokens: a 12-character
        // value goes to the name login, a 40-character value is sent as authToken.
        if (mPassword.length() <= 30) {
            login(mAccount, mPassword);
        } else {
            autoLoginByToken(mPassword);
        }
    }

    private void autoLoginByToken(String token) {
        HttpRequest<QGUserInfo> request = new HttpRequest<QGUserInfo>() {
            @Override
            public void onSuccess(QGUserInfo userInfo) {
                LoginManager.getInstance().loginType = "0";
                // The account name comes from the response and the token is passed on as the
                // password, so saveAccountInfo stores the token again.
                onLoginSuccess(userInfo, userInfo.getUserdata().getUsername(), userInfo.getAuthtoken());
            }

            @Override
            public void onFailed(int code, String message) {
                onLoginFailed(message);
            }
        }.addParameter(new QGParameter(mActivity).addParameter("authToken", token).create())
                .post().setUrl(Constant.HOST + "/v1/user/autoLogin");
        DataManager.getInstance().requestHttp(request, "userInfo");
    }

    private void login(final String account, final String password) {
        InitData initData = (InitData) DataManager.getInstance().getData("initData");
        // The password is sent as is only when initData has origPwd set to 1; otherwise its MD5
        // hash is sent, including when initData is missing.
        String passwordMD5 = initData != null && initData.getOrigPwd() == 1 ? password : QGSdkUtils.getMD5Str(password);
        HttpRequest<QGUserInfo> request = new HttpRequest<QGUserInfo>() {
            @Override
            public void onSuccess(QGUserInfo userInfo) {
                LoginManager.getInstance().loginType = "1";
                // The plain password, not the hash, is passed on, so the saved entry keeps what
                // the user would type.
                onLoginSuccess(userInfo, account, password);
            }

            @Override
            public void onFailed(int code, String message) {
                onLoginFailed(message);
            }
        }.addParameter(new QGParameter(mActivity)
                .addParameter("username", account)
                .addParameter("password", passwordMD5)
                .create())
                .post().setUrl(Constant.HOST + "/v1/user/loginByName");
        DataManager.getInstance().requestHttp(request, "userInfo");
    }

    private void onLoginFailed(String message) {
        showToast(message);
        restoreInteractiveState();
    }

    private void onLoginSuccess(QGUserInfo userInfo, String account, String password) {
        try {
            // New users trigger the registration plugin before the login plugin, both with the
            // user's uid.
            if (userInfo.getUserdata().getIsNewUser() == 1) {
                PluginManager.getInstance().callPlugin(PluginNode.REGIST_SUCCESS, mActivity, PluginStatus.REGIST_SUCCESS, userInfo.getUserdata().getUid());
            }
            PluginManager.getInstance().callPlugin(PluginNode.AFTER_LOGIN, mActivity, PluginStatus.LOGIN_SUCCESS, userInfo.getUserdata().getUid());
            // Response id 40040 with checkrealname at 0 shows the limited dialog and leaves this
            // screen without saving the account.
            if (userInfo.getId() == 40040 && userInfo.getCheckrealname() == 0) {
                showLimitedDialog(this, userInfo.getMessage());
                restoreInteractiveState();
                forceBack();
                return;
            }
            // Credentials are saved only on this path, so a limited login never becomes a saved
            // entry.
            saveAccountInfo(account, password);
            if (isNeedActive(userInfo)) {
                BaseFragment fragment = new ActiveFragment();
                // The auth token is handed to ActiveFragment as its tag. On success the button
                // stays disabled, and onBackForeground re-enables it if the user returns.
                fragment.setTag(userInfo.getAuthtoken());
                QGFragmentManager.getInstance(mActivity).add(fragment);
            } else {
                switchToCerificationFragment(CerificationNode.ON_LOGIN);
            }
        } catch (Exception e) {
            e.printStackTrace();
            restoreInteractiveState();
        }
    }
}
