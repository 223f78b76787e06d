/*
 * Holds the payment settings returned by the backend's getconfig call; there are no setters, so
 * the values arrive only through deserializing the reply into this type.
 */
package com.valrimex.payapi.util;

/**
 * 支付配置(由支付后台返回)
 */
public class PayConfig {

    private String paytype;
    private String SERVERPAYURL;
    private String PARTNER;
    private String SELLER;
    private String RSA_PRIVATE;
    private String wxappid;

    public String getPaytype() {
        return paytype;
    }

    public String getSERVERPAYURL() {
        return SERVERPAYURL;
    }

    public String getPARTNER() {
        return PARTNER;
    }

    public String getSELLER() {
        return SELLER;
    }

    public String getRSA_PRIVATE() {
        return RSA_PRIVATE;
    }

    public String getWxappid() {
        return wxappid;
    }
}
