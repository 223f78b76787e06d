/*
 * Serializable record of one payment, holding the amount as a Long in yuan, the purchase time and
 * the expiry time.
 */
package com.valrimex.payapi.util;

import java.io.Serializable;
import java.util.Date;

/**
 * 付款记录(保存在SD卡上): 金额(元)、购买时间、到期时间
 */
public class PayLog implements Serializable {

    /**
     * A fixed version id keeps records written before a compatible class change readable.
     */
    private static final long serialVersionUID = 1L;

    private Long money;
    private Date buyTime;
    private Date expireTime;

    public Long getMoney() {
        return money;
    }

    public void setMoney(Long money) {
        this.money = money;
    }

    public Date getBuyTime() {
        return buyTime;
    }

    public void setBuyTime(Date buyTime) {
        this.buyTime = buyTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }
}
