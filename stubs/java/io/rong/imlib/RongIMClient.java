/*
 * Stand-in for the RongIM SDK's IM client (not served by any registry): a small client for the
 * stub server's IM relay at the address given to setServerInfo. connect resolves the token
 * (POST im/connect), then polls im/poll on a daemon thread and hands each message, decoded through
 * the MessageContent type registered for its object name, to the receive listener on the main
 * thread; sendMessage posts to im/send. Unread counts are kept per sender for counted types.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.valrimex.stub.StubHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import static com.valrimex.stub.StubHttp.encode;

/**
 * In this stub, messages are fetched by polling an HTTP relay every 500 ms, and unread counts are
 * kept only in memory; the RongIM SDK instead keeps its own connection to its servers and stores
 * messages locally. Here, connects and sends run one at a time on a single worker thread, and
 * every callback and listener is posted to the main thread.
 */
public class RongIMClient {
    private static final String TAG = "RongIMClient";
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new ConcurrentHashMap<String, Class<? extends MessageContent>>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "RongIMClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static volatile String server;
    private static OnReceiveMessageListener receiveListener;

    private final AtomicInteger lastMessageId = new AtomicInteger();
    /** Unread counted messages per sender; touched on the main thread only. */
    private final Map<String, Integer> unread = new HashMap<String, Integer>();
    private Runnable unreadChanged;
    private volatile String userId;
    private volatile Thread pollThread;

    public enum ErrorCode {
        NET_UNAVAILABLE, NOT_CONNECTED, SERVER_REFUSED
    }

    public interface OnReceiveMessageListener {
        /**
         * @param left how many messages of the same batch are still to come
         */
        boolean onReceived(Message message, int left);
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public static abstract class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    /**
     * fileServer is ignored in this stub, while the RongIM SDK uses it as the file server address.
     * Only naviServer is kept, with a trailing slash added so paths such as im/connect can be
     * appended to it.
     */
    public static void setServerInfo(String naviServer, String fileServer) {
        server = naviServer.endsWith("/") ? naviServer : naviServer + "/";
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        messageTypes.put(type.getAnnotation(MessageTag.class).value(), type);
    }

    /**
     * Resolves the token to its user id on the relay and starts receiving that user's messages.
     */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        INSTANCE.disconnect();
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = request("im/connect", "token=" + encode(token));
                    if (body == null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTokenIncorrect();
                            }
                        });
                        return;
                    }
                    final String id = new JSONObject(body).getString("userId");
                    INSTANCE.startPolling(id);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(id);
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "connect failed: " + e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ErrorCode.NET_UNAVAILABLE);
                        }
                    });
                }
            }
        });
        return INSTANCE;
    }

    /** Stops receiving; sendMessage fails with NOT_CONNECTED until the next connect. */
    public void disconnect() {
        Thread thread = pollThread;
        pollThread = null;
        userId = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void sendMessage(Conversation.ConversationType type, final String targetId, final MessageContent content,
                            String pushContent, String pushData, final SendMessageCallback callback) {
        final Integer messageId = lastMessageId.incrementAndGet();
        background(new Runnable() {
            @Override
            public void run() {
                String from = userId;
                ErrorCode error = null;
                if (from == null) {
                    error = ErrorCode.NOT_CONNECTED;
                } else {
                    try {
                        String body = request("im/send", "from=" + encode(from) + "&to=" + encode(targetId)
                                + "&objectName=" + encode(content.getClass().getAnnotation(MessageTag.class).value())
                                + "&content=" + encode(Base64.encodeToString(content.encode(), Base64.NO_WRAP)));
                        if (body == null || new JSONObject(body).optInt("code", -1) != 0) {
                            error = ErrorCode.SERVER_REFUSED;
                        }
                    } catch (IOException | JSONException e) {
                        error = ErrorCode.NET_UNAVAILABLE;
                    }
                }
                final ErrorCode result = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (result == null) {
                            callback.onSuccess(messageId);
                        } else {
                            callback.onError(messageId, result);
                        }
                    }
                });
            }
        });
    }

    /** Drops what is kept locally for the conversation (its unread messages). */
    public void clearMessages(Conversation.ConversationType type, String targetId, final ResultCallback<Boolean> callback) {
        clearMessagesUnreadStatus(type, targetId);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(true);
            }
        });
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        if (unread.remove(targetId) != null && unreadChanged != null) {
            unreadChanged.run();
        }
    }

    public int getTotalUnreadCount() {
        int total = 0;
        for (Integer count : unread.values()) {
            total += count;
        }
        return total;
    }

    /** Run on the main thread whenever the total unread count changes. */
    public void setOnUnreadCountChanged(Runnable listener) {
        unreadChanged = listener;
    }

    private void startPolling(final String id) {
        userId = id;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (pollThread == Thread.currentThread()) {
                    try {
                        String body = request("im/poll?userId=" + encode(id), null);
                        if (body != null) {
                            deliver(new JSONArray(body));
                        }
                    } catch (IOException | JSONException e) {
                        Log.w(TAG, "poll failed: " + e);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "RongIMClient-poll");
        thread.setDaemon(true);
        pollThread = thread;
        thread.start();
    }

    private void deliver(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Class<? extends MessageContent> type = messageTypes.get(item.getString("objectName"));
            if (type == null) {
                Log.w(TAG, "unregistered message type " + item.getString("objectName"));
                continue;
            }
            MessageContent content;
            try {
                content = type.getConstructor(byte[].class).newInstance(Base64.decode(item.getString("content"), Base64.DEFAULT));
            } catch (Exception e) {
                Log.w(TAG, "undecodable message: " + e);
                continue;
            }
            final Message message = new Message(item.getString("senderUserId"), content);
            final int left = items.length() - 1 - i;
            post(new Runnable() {
                @Override
                public void run() {
                    received(message, left);
                }
            });
        }
    }

    private void received(Message message, int left) {
        if ((message.getContent().getClass().getAnnotation(MessageTag.class).flag() & 2) != 0) {
            Integer count = unread.get(message.getSenderUserId());
            unread.put(message.getSenderUserId(), count == null ? 1 : count + 1);
            if (unreadChanged != null) {
                unreadChanged.run();
            }
        }
        if (receiveListener != null) {
            receiveListener.onReceived(message, left);
        }
    }

    private static String request(String path, String form) throws IOException {
        return StubHttp.request(server + path, form);
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Connects and sends run one after another, in call order. */
    private static void background(Runnable task) {
        WORKER.execute(task);
    }
}
