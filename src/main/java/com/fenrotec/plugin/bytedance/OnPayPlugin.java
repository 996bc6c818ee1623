/*
 * Reports a payment to each enabled analytics and ad SDK when a payment starts. callPlugin
 * validates the order id and the yuan amount, then derives whole yuan and fen from it. It either
 * reports straight to GDT, Baidu, Kuaishou and TapTap or, in Gravity dry-run mode, leaves those
 * four to a Gravity callback that names the media to report to. ThinkingData, ADP and Gravity are
 * reported in both modes. The GDT, Baidu, Kuaishou and TapTap helpers check SDK support
 * themselves, so the direct path and the callback share them. The callback takes its activity from
 * the mActivity field, which each call overwrites.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.gravity.android.DryRunEventCallback;
import cn.gravity.android.GravityEngineSDK;
import cn.thinkingdata.analytics.TDAnalytics;

import com.baidu.mobads.action.BaiduAction;
import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.ActionUtils;
import com.fenrotec.QGManager;
import com.fenrotec.adp.ADP;
import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.plugin.IPlugin;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;

import org.json.JSONObject;

/**
 * 发起支付时调用，上报付费事件
 */
public class OnPayPlugin implements IPlugin {

    /**
     * Latest activity passed to callPlugin. The dry-run callback reads it when it fires, so it
     * sees whichever activity the most recent call stored.
     */
    public Activity mActivity = null;

    @Override
    public void callPlugin(Object... objects) {
        Log.d(Manager.TAG, "call tt OnPayPlugin");

        try {
            // Five arguments are needed: the activity at 0, order info at 2, SDK order id at 3 and
            // the amount in yuan at 4; index 1 is not read.
            if (objects == null || objects.length < 5) {
                Log.e(Manager.TAG, "OnPayPlugin args invalid");
                return;
            }

            Activity activity = (Activity) objects[0];
            mActivity = activity;

            QGOrderInfo orderInfo = null;
            // Order info is optional. Anything other than a QGOrderInfo leaves it null, and the
            // dry-run payload then falls back to the amount string.
            if (objects[2] instanceof QGOrderInfo) {
                orderInfo = (QGOrderInfo) objects[2];
            }

            String sdkOrderId = objects[3] != null ? String.valueOf(objects[3]) : "";
            String amountStr = objects[4] != null ? String.valueOf(objects[4]) : "";
            // Example: "6.5" gives 7 whole yuan. An empty or unparsable amount gives -1, and so
            // does "-1".
            int amountInt = parseAmountYuan(amountStr);
            // A negative amount or an empty order id stops all reporting. Passing this check means
            // the fen conversion below parses the same string again without throwing. Fen come
            // from the original string, so "6.5" yields 650 fen while yuan-based reports get 7.
            if (amountInt < 0 || TextUtils.isEmpty(sdkOrderId)) {
                Log.e(Manager.TAG, "OnPayPlugin amount/order invalid amount=" + amountStr + " order=" + sdkOrderId);
                return;
            }

            // 单位转换：元 -> 分，按原金额换算，不用取整后的元
            int amountFen = (int) Math.round(Double.parseDouble(amountStr.trim()) * 100);

            // 引力演练开关判定：仅在全部满足时跳过各媒体 SDK 直接上报，交由 dryRun 回调统一投递
            boolean gravityDryRun = ThirdSdkSupportUtils.supportGravity(activity)
                    && ThirdSdkSupportUtils.isGravityDryRun(activity)
                    && AfterInitPlugin.gravityEngineSDKInstance != null;

            // Dry run needs Gravity support, the dry-run flag and a created instance; if any is
            // missing, the four media are reported directly. GDT, Baidu and TapTap get fen, while
            // Kuaishou gets whole yuan.
            if (!gravityDryRun) {
                // 广点通：直接使用 SDK 回调的 sdkOrderId 作为 transaction_id
                reportGdtPay(activity, sdkOrderId, amountFen);

                // 百度：不传订单号
                reportBaiduPay(activity, amountFen);

                // 快手：不传订单号
                reportKuaishouPay(activity, amountInt);

                // TapTap
                reportTapTapPay(activity, sdkOrderId, amountFen);
            } else {
                Log.d(Manager.TAG, "引力演练模式开启，媒体付费经 dryRun 回调投递");
            }

            // shusu:
            if (ThirdSdkSupportUtils.supportShuShu(activity)) {
                // ThinkingData gets whole yuan, with the order id reused as payment name and
                // number.
                JSONObject jsobj = new JSONObject();
                jsobj.put("order_id", sdkOrderId);
                jsobj.put("pay_amount", amountInt);
                jsobj.put("currency_type", "CNY");
                jsobj.put("payment_name", sdkOrderId);
                jsobj.put("payment_num", sdkOrderId);
                TDAnalytics.track("payment", jsobj);
            }

            // ADP：金额单位为元
            if (ThirdSdkSupportUtils.supportAdp(activity)) {
                // ADP gets whole yuan; the helper also returns early on an empty order id.
                reportAdpPay(activity, sdkOrderId, amountInt);
            }

            // gravity engine：固定传 quickgame
            if (ThirdSdkSupportUtils.supportGravity(activity)
                    && AfterInitPlugin.gravityEngineSDKInstance != null) {
                // The order id fills both order slots of the Gravity pay event, with the amount in
                // fen. The returned trace id is what the dry-run request is keyed on.
                String traceID = AfterInitPlugin.gravityEngineSDKInstance.trackPayEvent(amountFen, "CNY", sdkOrderId, sdkOrderId, "quickgame");
                if (gravityDryRun) {
                    // Without a trace id no dry run is sent. Because the direct path was already
                    // skipped, the four media get no pay report for this order.
                    if (!TextUtils.isEmpty(traceID)) {
                        JSONObject dryRunProperties = new JSONObject();
                        dryRunProperties.put("orderId", sdkOrderId);
                        // pay_amount takes the order info's amount when present, else the original
                        // yuan string.
                        Object dryAmount = orderInfo != null && orderInfo.getAmount() != null
                                ? orderInfo.getAmount() : amountStr;
                        dryRunProperties.put("pay_amount", dryAmount);
                        dryRunProperties.put("currency_type", "CNY");
                        AfterInitPlugin.gravityEngineSDKInstance.dryRunEventWithCallback(
                                traceID,
                                dryRunProperties,
                                new DryRunEventCallback() {
                                    @Override
                                    public void onTrackPay(String mediaType, int payAmount, String traceId, JSONObject eventProperties) {
                                        Log.d(Manager.TAG, "dryRun onTrackPay media=" + mediaType
                                                + " payAmount(fen)=" + payAmount + " traceId=" + traceId);
                                        // Returns when no media type is given or no activity has
                                        // been stored.
                                        if (TextUtils.isEmpty(mediaType) || mActivity == null) {
                                            return;
                                        }
                                        String media = mediaType.trim().toLowerCase();
                                        // Integer division truncates: 650 fen gives 6 yuan and 99
                                        // fen gives 0 for Kuaishou. The other media get the fen
                                        // value from Gravity.
                                        int payAmountYuan = payAmount / 100;
                                        // Matching is on the trimmed, lower-cased name, so "
                                        // Tencent " reaches the GDT case. The order id captured
                                        // from callPlugin is reused.
                                        switch (media) {
                                            case "tencent":
                                                reportGdtPay(mActivity, sdkOrderId, payAmount);
                                                break;
                                            case "baidu":
                                                reportBaiduPay(mActivity, payAmount);
                                                break;
                                            case "kuaishou":
                                                reportKuaishouPay(mActivity, payAmountYuan);
                                                break;
                                            case "taptap":
                                                reportTapTapPay(mActivity, sdkOrderId, payAmount);
                                                break;
                                            default:
                                                Log.w(Manager.TAG, "dryRun unknown media: " + mediaType);
                                                break;
                                        }
                                    }

                                    // Key-active events from the dry run are ignored.
                                    @Override
                                    public void onTrackKeyActive(String mediaType, String traceId, JSONObject eventProperties) {
                                    }

                                    @Override
                                    public void onEmpty(GravityEngineSDK.GEDryRunEventEmptyType type) {
                                        Log.d(Manager.TAG, "dryRun onEmpty: " + type);
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                        Log.e(Manager.TAG, "dryRun onFailed: " + error);
                                    }
                                }
                        );
                    } else {
                        Log.e(Manager.TAG, "dryRun skipped: empty traceId");
                    }
                }
            }
        } catch (Exception e) {
            // A JSON or SDK exception ends reporting for the remaining targets and is only logged.
            Log.d(Manager.TAG, "post pay  result ex");
            e.printStackTrace();
        }

    }

    /**
     * 解析元金额字符串为整数元。
     * @param yuanStr 元金额字符串
     * @return 整数元金额；非法返回 -1
     */
    private static int parseAmountYuan(String yuanStr) {
        if (TextUtils.isEmpty(yuanStr)) {
            return -1;
        }
        try {
            // 允许既传整数也传小数，小数按四舍五入取整
            double amount = Double.parseDouble(yuanStr.trim());
            // Math.round rounds halves up, so "0.5" gives 1 and "2.4" gives 2.
            return (int) Math.round(amount);
        } catch (Exception e) {
            // Any parse failure maps to -1, which callPlugin treats as invalid.
            return -1;
        }
    }

    /**
     * 调起广点通 SDK 上报支付事件。
     * @param activity 当前 Activity
     * @param sdkOrderId 订单号
     * @param amountFen 真实金额（单位分）
     */
    private static void reportGdtPay(Activity activity, String sdkOrderId, int amountFen) {
        if (activity == null || !ThirdSdkSupportUtils.supportGdt(activity)) {
            return;
        }
        try {
            String productID = sdkOrderId;
            String productName = sdkOrderId;
            String productDescription = sdkOrderId;
            int productQuantity = 1;
            String currencyType = "CNY";

            // The order id fills the transaction, product id, name and description. Quantity is
            // fixed at 1, and the amount is in fen.
            ActionUtils.onPurchase(sdkOrderId, productID, productName, productQuantity, productDescription, currencyType, amountFen, true);
        } catch (Exception e) {
            Log.e(Manager.TAG, "reportGdtPay ex", e);
        }
    }

    /**
     * 调起百度 SDK 上报支付事件。
     * @param activity 当前 Activity
     * @param amountFen 真实金额（单位分）
     */
    private static void reportBaiduPay(Activity activity, int amountFen) {
        if (activity == null || !ThirdSdkSupportUtils.supportBaidu(activity)) {
            return;
        }
        try {
            JSONObject actionParam = new JSONObject();
            // Baidu's purchase_money is in fen.
            actionParam.put("purchase_money", amountFen);
            BaiduAction.logAction("PURCHASE", actionParam);
        } catch (Exception e) {
            Log.e(Manager.TAG, "reportBaiduPay ex", e);
        }
    }

    /**
     * 调起快手 SDK 上报支付事件。
     * @param activity 当前 Activity
     * @param amountYuan 整数元金额
     */
    private static void reportKuaishouPay(Activity activity, int amountYuan) {
        if (activity == null || !ThirdSdkSupportUtils.supportKuaishou(activity)) {
            return;
        }
        try {
            // Kuaishou receives whole yuan, not fen.
            TurboAgent.onPay(amountYuan);
        } catch (Exception e) {
            Log.e(Manager.TAG, "reportKuaishouPay ex", e);
        }
    }

    /**
     * 调起 TapTap SDK 上报支付事件。
     * @param activity 当前 Activity
     * @param sdkOrderId 订单号
     * @param amountFen 真实金额（单位分）
     */
    private static void reportTapTapPay(Activity activity, String sdkOrderId, int amountFen) {
        if (activity == null || !ThirdSdkSupportUtils.supportTapTap(activity)) {
            return;
        }
        try {
            String productID = sdkOrderId;
            String productName = sdkOrderId;
            // The fen amount is passed in the quantity position. The product ref id is fixed to
            // "quickgame", with an empty invite-user object.
            int productQuantity = amountFen;
            String currencyType = "CNY";
            String productRefId = "quickgame";
            JSONObject inviteUser = new JSONObject();
            TapTapEvent.logPurchasedEvent(new TapTapPurchasedEvent(productID, productName, productQuantity, currencyType, productRefId, inviteUser));
        } catch (Exception e) {
            Log.e(Manager.TAG, "reportTapTapPay ex", e);
        }
    }

    /**
     * 调起 ADP SDK 上报支付事件。
     * @param activity 当前 Activity
     * @param sdkOrderId 订单号
     * @param amountYuan 真实金额，单位“元”
     */
    private static void reportAdpPay(Activity activity, String sdkOrderId, int amountYuan) {
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(sdkOrderId)) {
            return;
        }
        try {
            String rid = QGManager.getUID();
            String rname = QGManager.getUserName();
            // A missing user id or name becomes an empty string rather than null.
            if (rid == null) {
                rid = "";
            }
            if (rname == null) {
                rname = "";
            }
            // The order id fills all four order-related slots, with the amount in whole yuan.
            ADP.getInstance().pay(rid, rname, sdkOrderId, sdkOrderId, sdkOrderId, sdkOrderId, amountYuan, "CNY");
        } catch (Exception e) {
            Log.e(Manager.TAG, "reportAdpPay ex", e);
        }
    }

}
