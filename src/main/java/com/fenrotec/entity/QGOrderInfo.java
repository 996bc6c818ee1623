/*
 * Holds the order amount exactly as the game set it, with no parsing or checks.
 */
package com.fenrotec.entity;

/**
 * 订单信息，由游戏设置；金额为元
 */
public class QGOrderInfo {
    private String amount;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
