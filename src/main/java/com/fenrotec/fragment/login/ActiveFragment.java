/*
 * Account activation screen. It posts the login token from its tag and the typed code to
 * /v1/user/activate. On success it hands over to the real-name check or finishes, and on failure
 * it shows the message and enables the button again.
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
 * 账号激活：tag 为登录令牌
 */
public class ActiveFragment extends BaseFragment {

    private EditText mCodeEdit;
    private Button mActiveButton;

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getRootName() {
        return "R.layout.qg_fragment_active";
    }

    @Override
    protected void onRootViewInflated(View rootView) {
        mCodeEdit = (EditText) findView("R.id.qg_active_code");
        mActiveButton = (Button) findView("R.id.qg_active_btn");
        mActiveButton.setOnClickListener(listener);
    }

    @Override
    public void onClicks(int viewId) {
        if (viewId != mActiveButton.getId()) {
            return;
        }
        // Disabled while the request runs and enabled again only on failure.
        mActiveButton.setEnabled(false);
        HttpRequest<QGUserInfo> request = new HttpRequest<QGUserInfo>() {
            @Override
            public void onSuccess(QGUserInfo userInfo) {
                switchToCerificationFragment(CerificationNode.ON_LOGIN);
            }

            @Override
            public void onFailed(int code, String message) {
                showToast(message);
                mActiveButton.setEnabled(true);
            }
        }.addParameter(new QGParameter(mActivity)
                .addParameter("authToken", mTag)
                .addParameter("code", mCodeEdit.getText().toString().trim())
                .create())
                .post().setUrl(Constant.HOST + "/v1/user/activate");
        // A success replaces the stored "userInfo" with the activation answer.
        // switchToCerificationFragment then reads checkrealname from this new answer, not from the
        // login answer.
        DataManager.getInstance().requestHttp(request, "userInfo");
    }
}
