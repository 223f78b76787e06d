/*
 * Stand-in for the WeChat SDK's response (billing; not rebuilt): the result code of a request
 * and the type of the request it answers.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    private final int type;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
