/*
 * Shared base for the app's screens. On create it records the network state, builds the invitation
 * progress dialog, opens the private "xql" preferences and creates the sdcard list helpers. In
 * onResume each instance makes itself the static network listener and the RongIM receive listener,
 * so command messages from the paired friend arrive here and become app broadcasts, alarm
 * cancellation or user reloads. Pairing runs as a chain of AsyncTasks: invite, load this device's
 * user, fetch the friend, cache the friend's chat profile, then either open MainActivity or
 * broadcast the result if MainActivity is already on top.
 */
package com.valrimex.xql.activity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.receiver.AlarmReceiver;
import com.valrimex.xql.receiver.NetBroadcastReceiver;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.InputUtil;
import com.valrimex.xql.util.NetUtil;
import com.valrimex.xql.util.OutputUtil;
import com.valrimex.xql.util.SendMsgUtils;
import com.valrimex.xql.util.SharedPreferencesUtils;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.CmdNotificationMessage;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.XQLUserInfo;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 作用：基类Activity
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, NetBroadcastReceiver.NetEvevt, RongIMClient.OnReceiveMessageListener {
    /**
     * Last toast shown by showToast, kept so that a new message cancels the one on screen instead
     * of queueing behind it.
     */
    public Toast toast;
    /**
     * Last known network type from NetUtil, set by inspectNet or onNetChange and read by
     * isNetConnect.
     */
    private int netMobile;
    /**
     * Static handle to the most recently resumed BaseActivity, assigned in onResume and not
     * cleared in onPause.
     */
    public static NetBroadcastReceiver.NetEvevt evevt;
    public static final String SEX_MALE = "0";
    public static final String SEX_FEMALE = "1";
    /**
     * 从sdCard读取用户好友数据集合
     **/
    public List<XQLUserInfo> userInfoList;
    /**
     * Progress dialog for the friend lookup after pairing, shown only when MainActivity is not the
     * top activity.
     */
    private CustomProgressDialog invDialog;
    /**
     * Private "xql" preferences, which hold the serialized clock list under the "mylistStr" key.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One Intent reused for several broadcasts. Each use overwrites only the action and the extras
     * it sets, so extras from earlier broadcasts stay attached to later ones.
     */
    private Intent broadcastIntent = new Intent();
    public InputUtil in;
    public OutputUtil out;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default layout only; the subclasses shown call setContentView again with their own
        // layout after super.onCreate.
        setContentView(R.layout.activity_alarm);
        // Records the current network type; the returned flag is not used here.
        inspectNet();//判断网络是否连接
        invDialog = new CustomProgressDialog(this, "邀请提交中···", R.drawable.frame);
        sharedPreferences = getSharedPreferences("xql", Context.MODE_PRIVATE);
        out = new OutputUtil();
        in = new InputUtil();
    }

    /**
     * 显示Toast数据
     *
     * @param msg 数据内容
     */
    protected void showToast(String msg) {
        // The first call creates the toast. Later calls cancel the one on screen before making a
        // new one, so rapid messages replace each other.
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.cancel();
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 设置点击事件
     */
    public abstract void setListener();

    /**
     * Empty default, so subclasses override only the clicks they need; FeedbackActivity still
     * calls super.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 页面跳转
     *
     * @param clz 将要跳转到的Activity对应的类
     */
    public void startActivity(Class<?> clz) {
        startActivity(new Intent(this, clz));
    }

    /**
     * 携带数据的页面跳转
     *
     * @param clz    将要跳转到的Activity对应的类
     * @param bundle 携带的数据
     */
    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, clz);
        // A null bundle starts the activity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);

    }

    /**
     * 检测网络
     *
     * @return
     */
    public boolean inspectNet() {
        // Reads the network type once and reports whether it counts as connected, meaning Wi-Fi or
        // mobile.
        this.netMobile = NetUtil.getNetWorkState(BaseActivity.this);
        return isNetConnect();
    }

    /**
     * 改变网络
     *
     * @param netMobile
     */
    @Override
    public void onNetChange(int netMobile) {
        // NetBroadcastReceiver calls this when connectivity changes. It stores the new type; the
        // boolean from isNetConnect is discarded.
        this.netMobile = netMobile;
        isNetConnect();
    }

    /**
     * Uses only the cached netMobile, so the answer is as fresh as the last inspectNet or
     * onNetChange call.
     */
    public boolean isNetConnect() {
        // Wi-Fi and mobile count as connected; none and any other value count as not connected.
        if (netMobile == NetUtil.NETWORK_WIFI) {
            return true;
        } else if (netMobile == NetUtil.NETWORK_MOBILE) {
            return true;
        } else if (netMobile == NetUtil.NETWORK_NONE) {
            return false;
        }
        return false;
    }

    /**
     * 设置网络连接
     */
    public void setNetwork() {
        // Shows a toast and a dialog offering the network settings; choosing cancel finishes the
        // current activity.
        Toast.makeText(this, "wifi is closed!", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("网络提示信息");
        builder.setMessage("网络不可用，如果继续，请先设置网络！");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                //判断手机系统的版本  即API大于10 就是3.0或以上版本
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                } else {
                    // On API 10 and below, opens the settings app's WirelessSettings screen by
                    // explicit component instead of the Wi-Fi settings action.
                    intent = new Intent();
                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                    intent.setComponent(component);
                    intent.setAction(Intent.ACTION_VIEW);
                }
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes this screen, not only the dialog.
                finish();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * 邀请好友
     *
     * @param imei 你的imei号
     * @param code 邀请码
     */
    public void inviteFriend(final String imei, final String code) {
        // DataService.invite runs off the main thread. A result of 0 means success and starts
        // GetUserTaskExt; any other value shows a pairing failure toast.
        AsyncTask<Void, Void, Integer> inviTetask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return DataService.invite(imei, code);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == 0) {
                    // Passes the caller's own imei, so the user loaded is the one who entered the
                    // code. GetUserTaskExt then notifies the friend and runs getFriendInfo.
                    new GetUserTaskExt().execute(imei);
                } else {
                    Toast.makeText(BaseActivity.this, "配对失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        inviTetask.execute();
    }

    /**
     * 消息接收成功回调接口
     *
     * @param message 接收到的消息
     * @param i       还剩下多少条未接收
     * @return
     */
    @Override
    public boolean onReceived(Message message, int i) {
        // Only CmdNotificationMessage content is handled and other messages are ignored. The
        // method returns false in every case.
        if (message.getContent() instanceof CmdNotificationMessage) {
            CmdNotificationMessage cmdMsg = (CmdNotificationMessage) message.getContent();
            switch (cmdMsg.getName()) {
                case "action_invite_succeed":
                    // The other side accepted the pairing. GetUserTaskGo reloads this device's
                    // user and runs the same friend lookup, but unlike GetUserTaskExt it sends no
                    // action_invite_succeed back.
                    new GetUserTaskGo().execute(MyApplication.getIMEI(this));
                    break;
                case "action_add_alarm":
                    // The three add commands differ only in the type string sent to showNotify;
                    // each also sends the same refresh broadcast.
                    showNotify("alarm");
                    sentAddBroadcast("action_broadcast_updata_dongtai");//发送好友定制闹钟成功的广播
                    break;
                case "action_add_memorial":
                    showNotify("memorial");
                    sentAddBroadcast("action_broadcast_updata_dongtai");//发送好友定制纪念日成功的广播
                    break;
                case "action_add_album":
                    showNotify("album");
                    sentAddBroadcast("action_broadcast_updata_dongtai");//发送好友定制相册成功的广播
                    break;
                case "action_remove":
                    // On unbinding, stored alarms are cancelled first, then the notification is
                    // posted, then the updated user is fetched and broadcast as a removal.
                    cancelClock();
                    showNotify("remove");
                    getNewUser();//获取的新的用户信息
                    break;
                case "action_updata_user_info"://修改用户信息
                    broadcastIntent.setAction("action_broadcast_updata_frienduser");
                    sendBroadcast(broadcastIntent);
                    break;
            }

        }
        return false;
    }

    /**
     * 解除绑定关系后,将闹钟取消
     */
    private void cancelClock() {
        // AlarmManager cancels an alarm only if the PendingIntent matches the one it was scheduled
        // with, so the intent is rebuilt with the clock id as request code and AlarmReceiver as
        // target.
        String liststr = sharedPreferences.getString("mylistStr", "");
        try {
            List<Clock> clockList = SharedPreferencesUtils.String2SceneList(liststr);
            if (clockList.size() > 0) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Iterator<Clock> iterator = clockList.iterator();
                while (iterator.hasNext()) {
                    Clock c = iterator.next();
                    Log.e("dev", "解除闹钟..............");
                    String clockImei = c.getImei();
                    Long id = c.getId();
                    boolean isOpen = c.isOpen();
                    // Only clocks whose imei equals this device's imei and that are open get
                    // cancelled; the others stay scheduled.
                    if (clockImei.equals(MyApplication.getIMEI(this))) {
                        if (isOpen) {
                            Log.e("dev", "解除闹钟的闹钟是.....id........." + id + "时间是:" + c.getTime());
                            // For example, a clock with id 12 gives request code 12.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id.intValue(), new Intent(this, AlarmReceiver.class), 0);
                            am.cancel(pendingIntent);
                        }
                    }
                }
            }
            // The whole list is cleared and saved back empty, including clocks that were not
            // cancelled.
            clockList.clear();
            saveClock2Location(clockList);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存到本地
     *
     * @param clocks
     */
    protected void saveClock2Location(List<Clock> clocks) {
        // Serializes the list into "mylistStr" with a synchronous commit; if serialization throws,
        // nothing is written.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        try {
            String listStr = SharedPreferencesUtils.SceneList2String(clocks);
            edit.putString("mylistStr", listStr);
            edit.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sentAddBroadcast(String action) {
        broadcastIntent.setAction(action);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Confirming side of pairing: stores the loaded user in the application and runs
     * getFriendInfo. A null user does nothing.
     */
    class GetUserTaskGo extends GetUserTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Users user) {
            super.onPostExecute(user);
            if (user != null) {
                MyApplication.getApp().setUsers(user);
                getFriendInfo(user);
            }
        }
    }

    /**
     * Reloads this device's user after an unbind and broadcasts it as action_broadcast_remove with
     * a "user" extra. A null result gives no broadcast and no toast.
     */
    private void getNewUser() {
        AsyncTask<Void, Void, Users> task = new AsyncTask<Void, Void, Users>() {
            @Override
            protected Users doInBackground(Void... params) {
                return DataService.getUsers(MyApplication.getIMEI(BaseActivity.this));
            }

            @Override
            protected void onPostExecute(Users users) {
                super.onPostExecute(users);
                if (users != null) {
                    broadcastIntent.setAction("action_broadcast_remove");//发送解除绑定广播
                    broadcastIntent.putExtra("user", users);
                    sendBroadcast(broadcastIntent);
                    showToast("你的好友与你解除了绑定关系！");
                }
            }
        };
        task.execute();
    }

    /**
     * Uses a fresh Intent, unlike the shared broadcastIntent, and carries the event type (alarm,
     * memorial, album or remove) as the "type" extra.
     */
    private void showNotify(String type) {
        Intent intentMemorial = new Intent();
        intentMemorial.setAction("com.valrimex.xql.receiver.DynamicRecordReceiver");
        intentMemorial.putExtra("type", type);
        sendBroadcast(intentMemorial);
    }

    /**
     * Inviting side of pairing: saves the user, tells the friend with action_invite_succeed, then
     * runs getFriendInfo.
     */
    class GetUserTaskExt extends GetUserTask {
        @Override
        protected void onPostExecute(final Users user) {
            super.onPostExecute(user);
            if (user != null) {

                // setUsers runs on its own thread, so it may finish after getFriendInfo has
                // started.
                new Thread() {
                    @Override
                    public void run() {
                        MyApplication.getApp().setUsers(user);
                    }
                }.start();
                //给对方发送配对成功的消息
                SendMsgUtils.sendTouChuangMsg("action_invite_succeed", user.getFriendImei());
                //界面跳转
                getFriendInfo(user);
            }
        }
    }

    /**
     * Loads the friend by the user's friend imei, and the app image file, on a worker thread. A
     * null friend is reported as a wrong invitation code. Otherwise the friend's chat profile is
     * cached. If MainActivity is not on top, it is started with user, imageFile and friendUser
     * extras and this screen finishes; if it is on top, the same extras go out as
     * action_broadcast_invite.
     */
    private void getFriendInfo(final Users user) {
        final String friendImei = user.getFriendImei();
        AsyncTask<String, Void, Users> friendTask = new AsyncTask<String, Void, Users>() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
            File imageFile;

            @Override
            protected Users doInBackground(String... params) {
                Users friendUser = DataService.getUsers(friendImei);
                imageFile = MyApplication.getApp().getImageFile();
                return friendUser;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is skipped when MainActivity is already in front, matching the
                // broadcast branch below.
                if (!"com.valrimex.xql.activity.MainActivity".equals(getRunningActivityName())) {
                    invDialog.setCanceledOnTouchOutside(false);
                    invDialog.show();
                }
            }

            @Override
            protected void onPostExecute(final Users result) {
                super.onPostExecute(result);
                if (result == null) {
                    showToast("您输入的邀请码有误，请检查！");
                    invDialog.dismiss();
                } else if (result != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            saveRongUserInfo(result);
                        }
                    }.start();
                    Toast.makeText(BaseActivity.this, R.string.text_invit_success, Toast.LENGTH_SHORT).show();
                    // Checked again at completion, because the top activity can change while the
                    // lookup runs.
                    if (!"com.valrimex.xql.activity.MainActivity".equals(getRunningActivityName())) {
                        invDialog.dismiss();
                        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                        intent.putExtra("user", user);
                        intent.putExtra("imageFile", imageFile);
                        intent.putExtra("friendUser", result);
                        startActivity(intent);
                        finish();
                    }else {
                        broadcastIntent.setAction("action_broadcast_invite");//发送好友配对成功广播
                        broadcastIntent.putExtra("user", user);
                        broadcastIntent.putExtra("imageFile", imageFile);
                        broadcastIntent.putExtra("friendUser", result);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
        };
        friendTask.execute();
    }

    /**
     * Base task that loads a Users by the imei in params[0] and keeps it in the public user field
     * as well as returning it. Subclasses decide what happens afterwards.
     */
    public class GetUserTask extends AsyncTask<String, Void, Users> {
        public Users user;

        @Override
        protected Users doInBackground(String... params) {
            user = DataService.getUsers(params[0]);
            return user;
        }

        @Override
        protected void onPostExecute(Users result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Adds the friend to the sdcard list "xql_userinfo_list". If an entry's user id already equals
     * the friend's imei, it returns without writing. A missing list starts empty, and the
     * userInfoList field is replaced by the list read. getFriendInfo calls this on a plain thread.
     */
    public void saveRongUserInfo(Users friendUser) {
        if (friendUser != null) {
            userInfoList = in.readListFromSdCard("xql_userinfo_list");
            if (userInfoList == null) {
                userInfoList = new ArrayList<>();
            }
            if (userInfoList.size() > 0) {
                Iterator<XQLUserInfo> iterator = userInfoList.iterator();
                while (iterator.hasNext()) {
                    XQLUserInfo userInfo = iterator.next();
                    if (userInfo.getUserId().equals(friendUser.getImei())) {
                        Log.e("dev", "userInfo.getUserId()==" + userInfo.getUserId());
                        Log.e("dev", "nearbyuser.getImei()==" + friendUser.getImei());
                        return;
                    }
                }
            }
            XQLUserInfo xqluser = new XQLUserInfo(friendUser.getImei(), friendUser.getName(), friendUser.getAvatar());
            userInfoList.add(xqluser);
            boolean saved = out.writeListIntoSDcard("xql_userinfo_list", userInfoList);
            Log.e("dev", "是否成功==" + saved + "保存用户长度是.===" + userInfoList.size());
        }
    }

    /**
     * Class name of the top activity of the most recent task, which getFriendInfo compares with
     * MainActivity's full class name.
     */
    private String getRunningActivityName() {
        return ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every BaseActivity registers itself here when it comes to the front, so the activity in
        // front, not a closed one, handles network changes and incoming RongIM messages.
        evevt = this;
        RongIM.setOnReceiveMessageListener(this);
        // Analytics session start, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
