/*
 * Account and password login screen. A click checks the fields and the agreement and posts the
 * credentials to loginByName through DataManager, which stores the answer under "userInfo" before
 * calling back. On success it fires the plug-in nodes and saves the account locally. It then moves
 * to activation or real-name checking, or finishes the Activity. On failure it shows the server
 * message and enables the button again.
 */
package com.fenrotec.fragment.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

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

/**
 * 账号密码登录
 */
public class AccountLoginFragment extends BaseFragment {

    private EditText mAccountEdit;
    private EditText mPasswordEdit;
    private CheckBox mAgreement;
    private Button mLoginButton;

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getRootName() {
        return "R.layout.qg_fragment_account_login";
    }

    @Override
    protected void onRootViewInflated(View rootView) {
        mAccountEdit = (EditText) findView("R.id.qg_account_login_account");
        mPasswordEdit = (EditText) findView("R.id.qg_account_login_password");
        mAgreement = (CheckBox) findView("R.id.qg_account_login_agreement");
        mLoginButton = (Button) findView("R.id.qg_account_login_btn");
        mLoginButton.setOnClickListener(listener);
        // Called here as well as on return to the top of the stack, so the first display gets the
        // same checkbox and button state.
        onBackForeground();
    }

    @Override
    public void onBackForeground() {
        // Ticks the box only when "agreementCheck" was saved as "1".
        mAgreement.setChecked("1".equals(QGSdkUtils.getString(mActivity, "agreementCheck")));
        mLoginButton.setEnabled(true);
    }

    @Override
    public void onClicks(int viewId) {
        if (viewId != mLoginButton.getId()) {
            return;
        }
        final String account = mAccountEdit.getText().toString().trim();
        // The account is trimmed but the password is not, so spaces in a password are kept.
        final String password = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            showToast("请输入账号和密码");
            return;
        }
        if (!mAgreement.isChecked()) {
            showToast("请先阅读并同意用户协议");
            return;
        }
        // Saved only once all checks pass, so the box comes up ticked next time.
        QGSdkUtils.saveString(mActivity, "agreementCheck", "1");
        // Disabled until an answer arrives, which stops repeat submissions. Both onFailed and
        // onLoginSuccess enable it again.
        mLoginButton.setEnabled(false);
        InitData initData = (InitData) DataManager.getInstance().getData("initData");
        // origPwd 1 sends the raw password. Any other value, or no init answer at all, sends its
        // MD5.
        String passwordMD5 = initData != null && initData.getOrigPwd() == 1 ? password : QGSdkUtils.getMD5Str(password);
        HttpRequest<QGUserInfo> request = new HttpRequest<QGUserInfo>() {
            @Override
            public void onSuccess(QGUserInfo userInfo) {
                LoginManager.getInstance().loginType = "1";
                onLoginSuccess(userInfo, account, password);
            }

            @Override
            public void onFailed(int code, String message) {
                showToast(message);
                mLoginButton.setEnabled(true);
            }
        }.addParameter(new QGParameter(mActivity)
                .addParameter("username", account)
                .addParameter("password", passwordMD5)
                .create())
                .post().setUrl(Constant.HOST + "/v1/user/loginByName");
        // The answer is stored under "userInfo" before onSuccess runs, so plug-ins and
        // QGManager.getUID already see the new user.
        DataManager.getInstance().requestHttp(request, "userInfo");
    }

    private void onLoginSuccess(QGUserInfo userInfo, String account, String password) {
        String uid = userInfo.getUserdata().getUid();
        if (userInfo.getUserdata().getIsNewUser() == 1) {
            // New users get REGIST_SUCCESS first and then AFTER_LOGIN, and both carry the uid.
            PluginManager.getInstance().callPlugin(PluginNode.REGIST_SUCCESS, mActivity, PluginStatus.REGIST_SUCCESS, uid);
        }
        PluginManager.getInstance().callPlugin(PluginNode.AFTER_LOGIN, mActivity, PluginStatus.LOGIN_SUCCESS, uid);
        mLoginButton.setEnabled(true);
        // An answer with id 40040 and checkrealname 0 only shows the server's message. The account
        // is not saved, and the Activity stays open.
        if (userInfo.getId() == 40040 && userInfo.getCheckrealname() == 0) {
            showLimitedDialog(this, userInfo.getMessage());
            return;
        }
        // Saves the typed password rather than the MD5, and saveAccountInfo encrypts it before
        // writing.
        saveAccountInfo(account, password);
        // Activation comes before any real-name check. Without it, switchToCerificationFragment
        // decides between the real-name screen and finishing.
        if (isNeedActive(userInfo)) {
            BaseFragment fragment = new ActiveFragment();
            fragment.setTag(userInfo.getAuthtoken());
            QGFragmentManager.getInstance(mActivity).add(fragment);
        } else {
            switchToCerificationFragment(CerificationNode.ON_LOGIN);
        }
    }
}
