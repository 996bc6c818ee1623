/*
 * Tests the reports fired at BEFOER_CHANNEL_PAY. pay() builds a QGOrderInfo carrying the amount
 * and fires it with the order id and amount string. media() joins the four media lists into one
 * string, so a single assertion shows which of them reported and how each amount was converted.
 */
package com.fenrotec.plugin.bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gravity.android.GravityEngineSDK;
import cn.thinkingdata.analytics.TDAnalytics;

import com.baidu.mobads.action.BaiduAction;
import com.fenrotec.TestSupport;
import com.fenrotec.adp.ADP;
import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.plugin.PluginNode;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.ActionUtils;
import com.taptap.sdk.core.TapTapEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OnPayPluginTest extends PluginTestBase {

    /**
     * The null argument comes before the order; the node's arguments are activity, null, order,
     * order id and amount.
     */
    private void pay(String orderId, String amount) {
        QGOrderInfo order = new QGOrderInfo();
        order.setAmount(amount);
        fire(PluginNode.BEFOER_CHANNEL_PAY, act, null, order, orderId, amount);
    }

    /** The four media reports: GDT, Baidu, Kuaishou, TapTap. */
    private static String media() {
        return Arrays.asList(ActionUtils.calls, BaiduAction.calls, TurboAgent.calls, TapTapEvent.calls).toString();
    }

    @Test
    public void payReportsFenExactlyAndWholeYuanRounded() throws Exception {
        meta(ALL);
        user("");
        pay("o1", "6.5"); // 650 fen, 7 whole yuan
        // GDT, Baidu and TapTap get exact fen (6.5 × 100 = 650), while Kuaishou's onPay gets whole
        // yuan 7.
        assertEquals("[[onPurchase(o1, o1, o1, 1, o1, CNY, 650, true)], [logAction(PURCHASE, {\"purchase_money\":650})], "
                + "[onPay(7)], [logPurchasedEvent(TapTapPurchasedEvent(o1, o1, 650, CNY, quickgame, {}))]]", media());
        // ThinkingData and ADP get whole yuan too, 7.
        is(TDAnalytics.calls, "track(payment, {\"order_id\":\"o1\",\"pay_amount\":7,\"currency_type\":\"CNY\","
                + "\"payment_name\":\"o1\",\"payment_num\":\"o1\"})");
        is(ADP.calls, "pay(u1, name1, o1, o1, o1, o1, 7, CNY)");
        is(GravityEngineSDK.calls, "trackPayEvent(650, CNY, o1, o1, quickgame)");
    }

    @Test
    public void dryRunReportsToMediaOnlyThroughGravity() {
        meta(ALL);
        // With dry run on, only the medium Gravity names gets a report; ThinkingData and ADP still
        // get one each.
        TestSupport.setMeta(act, "GN_isDryRun", "true");
        GravityEngineSDK.setDryRunMedia("tencent");
        pay("o1", "6.5");
        assertEquals("[[onPurchase(o1, o1, o1, 1, o1, CNY, 650, true)], [], [], []]", media());
        assertEquals(2, TDAnalytics.calls.size() + ADP.calls.size());
        assertEquals("trackPayEvent(650, CNY, o1, o1, quickgame)", GravityEngineSDK.calls.get(0));
        // The second Gravity call carries the raw amount string "6.5", not fen.
        assertTrue(GravityEngineSDK.calls.get(1).endsWith(
                "{\"orderId\":\"o1\",\"pay_amount\":\"6.5\",\"currency_type\":\"CNY\"})"));

        clear();
        GravityEngineSDK.setDryRunMedia("kuaishou");
        pay("o2", "6.5");
        // Under Kuaishou in dry run, onPay receives 6 for the same 6.5.
        assertEquals("[[], [], [onPay(6)], []]", media());

        clear();
        // No medium named means no media report at all.
        GravityEngineSDK.setDryRunMedia();
        pay("o3", "6.5");
        assertEquals("[[], [], [], []]", media());
    }

    @Test
    public void anInvalidOrderReportsNothing() {
        meta(ALL);
        // Each case fails a different check: empty or null order id, a non-numeric or empty
        // amount, and a null order with no amount.
        pay("", "6");
        pay(null, "6");
        pay("o1", "abc");
        pay("o1", "");
        fire(PluginNode.BEFOER_CHANNEL_PAY, act, null, null, "o1");
        assertEquals(0, count());
    }
}
