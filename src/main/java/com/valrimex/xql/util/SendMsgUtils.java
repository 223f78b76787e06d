/*
 * Wraps an action string in a command notification message and sends it over RongIM to one private
 * conversation. The call returns at once, and the callback later logs either success or the error
 * code.
 */
package com.valrimex.xql.util;

import android.util.Log;

import com.valrimex.xql.vo.CmdNotificationMessage;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class SendMsgUtils {

    /**
     * targetId names the peer of a PRIVATE conversation. Nothing is returned to the caller, so a
     * failed send shows up only in the log.
     */
    public static void sendTouChuangMsg(String action, String targetId) {
        CmdNotificationMessage cmd = CmdNotificationMessage.obtain(action);
        RongIM.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, targetId, cmd, null, null, new RongIMClient.SendMessageCallback() {

            @Override
            public void onSuccess(Integer integer) {
                Log.e("", "" + "信息发送成功" + integer);
            }

            @Override
            public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                Log.e("", errorCode + "");
            }
        });
    }
}
