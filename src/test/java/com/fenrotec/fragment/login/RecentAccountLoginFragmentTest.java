/*
 * Robolectric tests for RecentAccountLoginFragment, the screen that offers saved accounts for
 * one-tap login. Each test writes the qg_account_info file as a JSON array with AES-encrypted
 * passwords, adds the fragment, and clicks views looked up by resource name. It then checks the
 * screen, the request bodies the SdkServer recorded, the plug-in calls and the rewritten file.
 * Login answers arrive asynchronously, so TestSupport.waitFor drains the looper until the activity
 * finishes or the expected fragment is on top. clear() resets all of this, and tests call it
 * mid-way to start a second scene.
 */
package com.fenrotec.fragment.login;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotec.TestSupport;
import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.manager.LoginManager;
import com.fenrotec.manager.QGFragmentManager;
import com.fenrotec.plugin.PluginManager;
import com.fenrotec.plugin.PluginNode;
import com.fenrotec.utils.QGSdkUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RecentAccountLoginFragmentTest {
    /**
     * The key open() encrypts with and saved() decrypts with, so both sides of the file agree with
     * the fragment.
     */
    private static final String KEY = "AES_KEY_PLACEHOLDER";
    /**
     * Records "NODE arg" for each plug-in call; setUp empties it before every test.
     */
    private static final List<String> CALLS = new ArrayList<>();
    /**
     * Static like CALLS, so the recording plug-ins are registered only on the first setUp and
     * later tests reuse them.
     */
    private static boolean registered;

    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
        if (!registered) {
            registered = true;
            for (PluginNode node : new PluginNode[]{PluginNode.REGIST_SUCCESS, PluginNode.AFTER_LOGIN}) {
                // objects[2] is what the assertions compare with the logged-in uid.
                PluginManager.getInstance().registerPlugin(node, objects -> CALLS.add(node + " " + objects[2]));
            }
        }
        clear();
    }

    @After
    public void tearDown() {
        // Switches the server back to plain logins so a test that turned these on does not change
        // the next one.
        server.setNeedActive(false);
        server.setCheckRealName(false);
    }

    private void clear() {
        CALLS.clear();
        // Removes the values the fragment reads or leaves behind, so a second scene in the same
        // test starts empty.
        for (String key : new String[]{"accountFromFile", "passwordFromFile", "userInfo", "initData"}) {
            DataManager.getInstance().remove(key);
        }
        // A new Activity means no fragments, dialogs or popups carry over, and file() now resolves
        // under this activity's files dir.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Deleted so open() always writes the only accounts the screen sees.
        file().delete();
    }

    private File file() {
        return new File(activity.getFilesDir(), "qg_account_info");
    }

    /** Saves accounts (account, password, loginTime triples, oldest first) and opens the screen. */
    private void open(String... rows) throws Exception {
        JSONArray array = new JSONArray();
        // Rows come in threes; an odd count would read past the array. For example,
        // open("a","p","2024-01-01") writes one object with the encrypted p.
        for (int i = 0; i < rows.length; i += 3) {
            array.put(new JSONObject().put("account", rows[i])
                    .put("password", QGSdkUtils.encryptAES(rows[i + 1], KEY)).put("loginTime", rows[i + 2]));
        }
        Files.write(file().toPath(), array.toString().getBytes(UTF_8));
        // Adding the fragment makes it read the file just written and build its views.
        QGFragmentManager.getInstance(activity).add(new RecentAccountLoginFragment());
    }

    /** The file as "account password loginTime" lines, oldest first. */
    private List<String> saved() throws Exception {
        // Reads back what the fragment itself wrote, decrypting passwords, so assertions compare
        // plain "account password date" strings.
        JSONArray array = new JSONArray(new String(Files.readAllBytes(file().toPath()), UTF_8));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(o.getString("account") + " " + QGSdkUtils.decryptAES(o.getString("password"), KEY) + " " + o.getString("loginTime"));
        }
        return list;
    }

    private View view(View root, String id) {
        // The view ids are resolved by name at runtime through getIdentifier in the activity's
        // package.
        return root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private View view(String id) {
        return view(activity.getWindow().getDecorView(), id);
    }

    private String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private Fragment top() {
        // The fragment shown in the content container; it becomes null once everything is popped.
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Map<String, String> last(String path) {
        List<Map<String, String>> list = server.received(path);
        // The body of the newest request to that path; it fails if none was received.
        return list.get(list.size() - 1);
    }

    private QGUserInfo userInfo() {
        return (QGUserInfo) DataManager.getInstance().getData("userInfo");
    }

    private String uid() {
        return userInfo().getUserdata().getUid();
    }

    private void login() {
        view("qg_recent_login_btn").performClick();
    }

    private String today() {
        // Matches the loginTime the fragment stamps on a successful login, in the default locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private PopupWindow popup() {
        // The popup the arrow opened most recently, as seen by the application shadow.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private LinearLayout openDropdown() {
        view("qg_recent_login_arrow").performClick();
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        return (LinearLayout) view(popup.getContentView(), "qg_recent_dropdown_list");
    }

    @Test
    public void showsNewestAccountMaskedWithBadgeAndTime() throws Exception {
        // The second row has the newer date, so it is the one shown.
        open("older", "a", "2024-01-01", "13812341234", "b", "2024-05-06");
        View root = activity.getWindow().getDecorView();
        // An 11-digit number keeps its first 3 and last 4 digits: 13812341234 becomes 138****1234.
        assertEquals("138****1234", text(root, "qg_recent_login_account"));
        // The badge appears here because the shown account is the newest one.
        assertEquals(View.VISIBLE, view("qg_recent_login_badge").getVisibility());
        assertEquals("上次登录：2024-05-06", text(root, "qg_recent_login_time"));
        assertEquals(View.VISIBLE, view("qg_recent_login_arrow").getVisibility());
    }

    @Test
    public void dropdownListsMaskedAccountsAndPicksOne() throws Exception {
        // The first two rows test the masking limits: 11 characters with a letter, and 10 digits.
        open("1381234123a", "a", "2024-01-01", "1381234123", "b", "2024-01-02", "13900001111", "c", "2024-01-03");
        LinearLayout list = openDropdown();
        assertEquals(3, list.getChildCount());
        // The list runs newest first, so the 2024-01-03 row is child 0.
        assertEquals("139****1111", text(list.getChildAt(0), "qg_recent_dropdown_item_account"));
        // Ten digits are not masked; neither is the 11-character value with a letter.
        assertEquals("1381234123", text(list.getChildAt(1), "qg_recent_dropdown_item_account"));
        // Only the newest entry gets the badge.
        assertEquals(View.GONE, view(list.getChildAt(1), "qg_recent_dropdown_item_badge").getVisibility());
        assertEquals("上次登录：2024-01-01", text(list.getChildAt(2), "qg_recent_dropdown_item_time"));

        // Picking the oldest row closes the popup, shows that account without a badge, and stores
        // its account and decrypted password under the FromFile keys.
        view(list.getChildAt(2), "qg_recent_dropdown_item_content").performClick();
        assertFalse(popup().isShowing());
        assertEquals("1381234123a", text(activity.getWindow().getDecorView(), "qg_recent_login_account"));
        assertEquals(View.GONE, view("qg_recent_login_badge").getVisibility());
        assertEquals("1381234123a", DataManager.getInstance().getData("accountFromFile"));
        assertEquals("a", DataManager.getInstance().getData("passwordFromFile"));
    }

    @Test
    public void deletingRewritesFileAndDeletingLastGoesToAccountLogin() throws Exception {
        open("del1", "p1", "2024-01-01", "del2", "p2", "2024-01-02", "del3", "p3", "2024-01-03");
        LinearLayout list = openDropdown();
        // Deleting the middle row rewrites the file at once, keeping the other rows in their
        // order.
        view(list.getChildAt(1), "qg_recent_dropdown_item_delete").performClick();
        assertEquals(Arrays.asList("del1 p1 2024-01-01", "del3 p3 2024-01-03"), saved());
        assertEquals(2, list.getChildCount());

        // the shown (newest) one: the other becomes shown, and the drop-down closes with one left
        view(list.getChildAt(0), "qg_recent_dropdown_item_delete").performClick();
        assertEquals(Arrays.asList("del1 p1 2024-01-01"), saved());
        // del3 was newest and shown, so the remaining del1 takes its place.
        assertEquals("del1", text(activity.getWindow().getDecorView(), "qg_recent_login_account"));
        assertFalse(popup().isShowing());

        // the drop-down needs two accounts, so the last one is deleted from the list it still holds
        view(list.getChildAt(1), "qg_recent_dropdown_item_delete").performClick();
        assertEquals(0, saved().size());
        // With no saved accounts left, the recent screen is replaced by AccountLoginFragment
        // rather than stacked under it.
        assertTrue(top() instanceof AccountLoginFragment);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void passwordLoginSendsMd5FiresPluginsSavesNewestAndFinishes() throws Exception {
        String password = "abcdefghij0123456789abcdefghij"; // 30: still a password
        // Preset FromFile values make recent4 the shown account even though other4 is newer, which
        // is why the badge is gone.
        DataManager.getInstance().putData("accountFromFile", "recent4");
        DataManager.getInstance().putData("passwordFromFile", password);
        open("recent4", password, "2024-01-01", "other4", "x", "2024-01-02");
        assertEquals(View.GONE, view("qg_recent_login_badge").getVisibility());
        login();
        // A finished activity marks the end of the whole login flow.
        TestSupport.waitFor(activity::isFinishing);

        Map<String, String> sent = last("/v1/user/loginByName");
        assertEquals("recent4", sent.get("username"));
        // A normal login sends getMD5Str of the password, never the password itself.
        assertEquals(QGSdkUtils.getMD5Str(password), sent.get("password"));
        // A name login fires REGIST_SUCCESS and then AFTER_LOGIN, both with the new uid.
        assertEquals(Arrays.asList("REGIST_SUCCESS " + uid(), "AFTER_LOGIN " + uid()), CALLS);
        // The logged-in account moves to the end of the file as newest and gets today's date;
        // other rows stay as they were.
        assertEquals(Arrays.asList("other4 x 2024-01-02", "recent4 " + password + " " + today()), saved());
        // "1" marks a password login, against "0" for the token login below.
        assertEquals("1", LoginManager.getInstance().loginType);
    }

    @Test
    public void activationWithOrigPwdSendsRawPasswordAndCodeThenEnds() throws Exception {
        server.setNeedActive(true);
        // With origPwd set to 1 in InitData, the stored password goes to the server as is instead
        // of hashed.
        DataManager.getInstance().putData("initData", new InitData(new JSONObject("{\"data\":{\"origPwd\":1}}")));
        open("recent5", "raw5", "2024-01-01");
        login();
        // The server demands activation, so ActiveFragment is pushed and the activity stays open
        // until the code is sent.
        TestSupport.waitFor(() -> top() instanceof ActiveFragment);
        assertEquals("raw5", last("/v1/user/loginByName").get("password"));
        assertFalse(activity.isFinishing());

        String token = userInfo().getAuthtoken();
        ((TextView) view("qg_active_code")).setText("1234");
        view("qg_active_btn").performClick();
        TestSupport.waitFor(activity::isFinishing);
        // The activation request reuses the auth token from the login answer.
        assertEquals(token, last("/v1/user/activate").get("authToken"));
        assertEquals("1234", last("/v1/user/activate").get("code"));
    }

    @Test
    public void realNameStepSendsNameAndIdThenEnds() throws Exception {
        // The server demands real-name checking, so CerificationFragment follows the login.
        server.setCheckRealName(true);
        open("recent6", "pw6", "2024-01-01");
        login();
        TestSupport.waitFor(() -> top() instanceof CerificationFragment);
        String token = userInfo().getAuthtoken();
        ((TextView) view("qg_cerification_name")).setText("张三");
        ((TextView) view("qg_cerification_id_card")).setText("110101199001011234");
        view("qg_cerification_btn").performClick();
        TestSupport.waitFor(activity::isFinishing);
        Map<String, String> sent = last("/v1/user/realName");
        assertEquals(token, sent.get("authToken"));
        assertEquals("张三", sent.get("realName"));
        assertEquals("110101199001011234", sent.get("idCard"));
    }

    @Test
    public void wrongOrEmptyPasswordShowsMessageAndSendsNothingWhenEmpty() throws Exception {
        // A first successful login with right7 comes first, so the next attempt with wrong7 gets
        // the wrong-password answer.
        open("recent7", "right7", "2024-01-01");
        login();
        TestSupport.waitFor(activity::isFinishing);

        clear();
        open("recent7", "wrong7", "2024-01-01");
        View button = view("qg_recent_login_btn");
        login();
        // The button is disabled while the request is out and enabled again when the answer comes.
        assertFalse(button.isEnabled());
        TestSupport.waitFor(button::isEnabled);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A failed login leaves the file untouched, including the old loginTime.
        assertEquals(Arrays.asList("recent7 wrong7 2024-01-01"), saved());

        clear();
        // An empty saved password is refused locally: the toast appears at once, no request is
        // sent and the button stays enabled.
        open("recent7", "", "2024-01-01");
        int sent = server.received("/v1/user/loginByName").size();
        login();
        assertEquals("登录信息已失效，请使用其他账号登录", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.received("/v1/user/loginByName").size());
        assertTrue(view("qg_recent_login_btn").isEnabled());
    }

    @Test
    public void savedTokenLogsInWithAutoLogin() throws Exception {
        open("recent8", "pw8", "2024-01-01");
        login();
        TestSupport.waitFor(activity::isFinishing);
        // The auth token from this login is stored next as the account's password.
        String token = userInfo().getAuthtoken();

        clear();
        // Saved in the password field, the token makes the fragment log in through autoLogin
        // instead of loginByName.
        open("recent8", token, "2024-01-01");
        int byName = server.received("/v1/user/loginByName").size();
        login();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(token, last("/v1/user/autoLogin").get("authToken"));
        assertEquals(byName, server.received("/v1/user/loginByName").size());
        // A token login fires only AFTER_LOGIN, not REGIST_SUCCESS.
        assertEquals(Arrays.asList("AFTER_LOGIN " + uid()), CALLS);
        assertEquals("0", LoginManager.getInstance().loginType);
        // The token stays stored as the password, now dated today.
        assertEquals(Arrays.asList("recent8 " + token + " " + today()), saved());
    }

    @Test
    public void limitedUserShowsDialogAndGoesBack() throws Exception {
        // The server answers recent9's logins with this limit message; tearDown does not reset it.
        server.limit("recent9", "账号受限");
        // An AccountLoginFragment underneath gives the limited login a screen to go back to.
        QGFragmentManager.getInstance(activity).add(new AccountLoginFragment());
        open("recent9", "pw9", "2024-01-01");
        login();
        TestSupport.waitFor(() -> top() instanceof AccountLoginFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("账号受限", shadowOf(dialog).getMessage().toString());
        // The recent screen is popped, leaving only the account screen; the file is kept as it
        // was.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertEquals(Arrays.asList("recent9 pw9 2024-01-01"), saved());

        clear();
        // This time nothing is underneath, so the same limit answer finishes the activity and
        // leaves no fragment.
        open("recent9", "pw9", "2024-01-01");
        login();
        TestSupport.waitFor(activity::isFinishing);
        assertNull(top());
    }

    @Test
    public void otherAccountGoesToAccountLoginWithAgreementUnchecked() throws Exception {
        // The agreement had been accepted before, yet the account screen opened from here must
        // start unchecked.
        QGSdkUtils.saveString(activity, "agreementCheck", "1");
        open("recent10", "pw10", "2024-01-01");
        view("qg_recent_login_other").performClick();
        assertTrue(top() instanceof AccountLoginFragment);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertFalse(((CheckBox) view("qg_account_login_agreement")).isChecked());
        // Choosing another account also turns off auto login.
        assertFalse(LoginManager.getInstance().isAutoLogin);
    }

    @Test
    public void closeForgetsUserInfoAndFinishes() throws Exception {
        open("recent11", "pw11", "2024-01-01");
        // A stored user that the close button must clear before finishing.
        DataManager.getInstance().putData("userInfo", new QGUserInfo(new JSONObject()));
        view("qg_recent_login_close").performClick();
        assertNull(DataManager.getInstance().getData("userInfo"));
        assertTrue(activity.isFinishing());
    }
}
