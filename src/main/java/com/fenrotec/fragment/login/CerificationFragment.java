/*
 * Real-name screen. It posts the login token from its tag, with the trimmed name and ID card
 * number, to /v1/user/realName. A success closes the Activity and so ends login, and a failure
 * shows the message and enables the button again.
 */
package com.fenrotec.fragment.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenrotec.constant.Constant;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.fragment.BaseFragment;
import com.fenrotec.manager.DataManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;

/**
 * 实名认证：tag 为登录令牌，认证成功后登录结束
 */
public class CerificationFragment extends BaseFragment {

    private EditText mNameEdit;
    private EditText mIdCardEdit;
    private Button mSubmitButton;

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getRootName() {
        return "R.layout.qg_fragment_cerification";
    }

    @Override
    protected void onRootViewInflated(View rootView) {
        mNameEdit = (EditText) findView("R.id.qg_cerification_name");
        mIdCardEdit = (EditText) findView("R.id.qg_cerification_id_card");
        mSubmitButton = (Button) findView("R.id.qg_cerification_btn");
        mSubmitButton.setOnClickListener(listener);
    }

    @Override
    public void onClicks(int viewId) {
        if (viewId != mSubmitButton.getId()) {
            return;
        }
        // Disabled while the request runs, so the same details cannot be sent twice.
        mSubmitButton.setEnabled(false);
        HttpRequest<QGUserInfo> request = new HttpRequest<QGUserInfo>() {
            @Override
            public void onSuccess(QGUserInfo userInfo) {
                // Closes the Activity directly without checking the answer's flags, which ends the
                // login flow.
                mActivity.finish();
            }

            @Override
            public void onFailed(int code, String message) {
                showToast(message);
                mSubmitButton.setEnabled(true);
            }
        }.addParameter(new QGParameter(mActivity)
                .addParameter("authToken", mTag)
                .addParameter("realName", mNameEdit.getText().toString().trim())
                .addParameter("idCard", mIdCardEdit.getText().toString().trim())
                .create())
                .post().setUrl(Constant.HOST + "/v1/user/realName");
        // A success also replaces the stored "userInfo" with the real-name answer.
        DataManager.getInstance().requestHttp(request, "userInfo");
    }
}
