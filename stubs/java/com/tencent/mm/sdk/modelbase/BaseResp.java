/*
 * Stand-in for the WeChat SDK's response (billing; not rebuilt): the result code of a request.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
    }
}
