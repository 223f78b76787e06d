/*
 * Startup screen that activates the device with the server and routes to the next screen. onCreate
 * reads the first-launch flag and any cached token from the "xql" preferences. If there is a
 * connection, it requests the phone-state permission on API 23 and later, and then doMyWorkWithNet
 * starts two background jobs: activation and the alarm download. The activation result picks the
 * next screen: ModifyInfoActivity on a first launch with no friend, InvitationActivity on later
 * launches with no friend, or MainActivity once the friend's record is fetched. Alongside this,
 * the cached token or a newly requested one connects to RongIM, and failures bring up retry
 * dialogs or delayed retries.
 */
package com.valrimex.xql.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.receiver.AlarmReceiver;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.NetUtil;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Token;
import com.valrimex.xql.vo.Users;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 欢迎界面
 */

public class WelcomeActivity extends BaseActivity{
    @ViewInject(R.id.iv_welcome_icon)
    private ImageView ivIcon;
    @ViewInject(R.id.iv_welcome_loading)
    private ImageView ivLoading;
    @ViewInject(R.id.tv_welcome_loading)
    private TextView tvLoading;
    private SharedPreferences preferences;
    private boolean isFirst;
    private String imei;
    private String token;
    /**
     * Only page 1 is requested, with up to 100 clocks per page.
     */
    private int page=1;
    private int pagePerSize=100;
    /**
     * Set in doMyWorkWithNet before the alarm download starts; setAlarm schedules through it.
     */
    private AlarmManager am;
    /**
     * Requested together under request code 1, and onRequestPermissionsResult reads the results in
     * this order: 0 phone state, 1 storage, 2 location.
     */
    private static String[] PERMISSIONS_PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        x.view().inject(this);
        preferences = getSharedPreferences("xql", Context.MODE_PRIVATE);
        // Defaults to true when the key is missing; it is cleared only on the path to
        // ModifyInfoActivity.
        isFirst = preferences.getBoolean("isFirst", true);
        // Null until saveToken stores one; initXql uses it to decide between requesting a token
        // and connecting directly.
        token = preferences.getString("token",null);
        boolean netConnect = isNetConnect();
        if(netConnect){
            getQuanXianImei();
        }else{
            // Without a connection nothing else starts here; onNetChange restarts the flow when it
            // reports a network.
            setNetwork();
        }
    }

    private void getQuanXianImei() {
        Log.e("dev","获取权限.............");
//      获取设备信息
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the phone-state grant is checked, so when it is held the storage and location
            // permissions are not asked for again.
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_PHONE, 1);
            } else {
                doMyWorkWithNet();
            }
        } else {
            doMyWorkWithNet();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                // Only the phone-state result decides whether startup continues. A storage or
                // location denial only shows a warning. A cancelled request has no results.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    doMyWorkWithNet();
                }else{
                    showToast("权限不足，可能会导致程序无法正常使用！");
                }
                // The warning shows unless both the storage and location results exist and are
                // granted.
                if(grantResults.length > 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED&&grantResults[2] == PackageManager.PERMISSION_GRANTED){
                }else{
                    showToast("权限不足，可能会导致程序无法正常使用！");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void doMyWorkWithNet() {
        // Read once here and then used for activation, analytics sign-in, the token request, the
        // alarm download and the owner check in setAlarm.
        imei = MyApplication.getIMEI(WelcomeActivity.this);
        initXql();
        MobclickAgent.onProfileSignIn(imei);
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
//        获取闹钟
        getClocksByService();
    }

    /**
     * 初始化接口
     */
    private void initXql() {
        AsyncTask<Void,Void,Users> task = new AsyncTask<Void, Void, Users>(){
            @Override
            protected Users doInBackground(Void... voids) {
                // A null result is treated as failure and leads to the retry dialog.
                return DataService.active(imei,MyApplication.getApp().getIMSI());
            }

            @Override
            protected void onPostExecute(Users users) {
                super.onPostExecute(users);
                if(users !=null){
//                    请求成功，跳转新的界面
                    if(token==null){
                        getToken(users);//获取token
                    }else{
                        connect(token);//直接链接融云
                    }
                    // Stored on the application before any screen is opened.
                    MyApplication.getApp().setUsers(users);
                    String friendImei = users.getFriendImei();
                    // The avatar path is wrapped as a File and passed as a serializable extra.
                    File imageFile = new File(users.getAvatar());
                    if(StringUtil.isEmpty(friendImei)){
//                        没有绑定好友，判断是否第一次进入
                        if(isFirst){
                            // The flag is committed before leaving, so a later launch that still
                            // has no friend goes to InvitationActivity.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("isFirst",false);
                            editor.commit();
//                            未登录过，跳转输入新增信息界面
                            Intent intent = new Intent(WelcomeActivity.this,ModifyInfoActivity.class);
                            intent.putExtra("user",users);
                            startActivity(intent);
                            finish();
                        }else{
//                            不是第一次登陆，也没有绑定好友，跳转邀请界面
                            Intent intent = new Intent(WelcomeActivity.this,InvitationActivity.class);
                            intent.putExtra("user",users);
                            intent.putExtra("imageFile",imageFile);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        // A friend is bound, so the friend's record must be loaded before
                        // MainActivity opens.
                        getFriendInfo(users);
                    }
                }else{
                    showNetToastInitXql();
                }
            }
        };
        task.execute();
    }

    private void showNetToastInitXql(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_wifi_qus);
        builder.setTitle("提示");
        builder.setMessage("数据获取失败！是否重试？");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry runs activation again, but not the permission check or the alarm download.
                initXql();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the startup screen without opening any other.
                finish();
            }
        });
        builder.create();
        builder.show();
    }

    private void getFriendInfo(final Users user) {
        final String friendImei = user.getFriendImei();
        AsyncTask<Void,Integer,Users> getFriendUser = new AsyncTask<Void, Integer, Users>() {

            @Override
            protected Users doInBackground(Void... values) {
                // Looks up the friend by the IMEI stored on the activated user.
                return DataService.getUsers(friendImei);
            }

            @Override
            protected void onPostExecute(Users users) {
                super.onPostExecute(users);
                if(users!=null){
                    // The avatar file comes from the signed-in user, not from the friend.
                    File imageFile = new File(user.getAvatar());
                    Intent intent = new Intent(WelcomeActivity.this,MainActivity.class);
                    intent.putExtra("user",user);
                    intent.putExtra("imageFile",imageFile);
                    intent.putExtra("friendUser",users);
                    startActivity(intent);
                    finish();
                }else{
                    // The retry dialog fetches the friend again with the same user, without
                    // repeating activation.
                    showNetToast(user);
                }
            }
        };
        getFriendUser.execute();
    }
    private void showNetToast(final Users user){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_wifi_qus);
        builder.setTitle("提示");
        builder.setMessage("数据获取失败！是否重试？");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getFriendInfo(user);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create();
        builder.show();
    }
    private void getClocksByService() {
        AsyncTask<Void,Void,List<Clock>> task = new AsyncTask<Void, Void, List<Clock>>() {
            @Override
            protected List<Clock> doInBackground(Void... voids) {
                return DataService.getMyClock(imei, page, pagePerSize);
            }

            @Override
            protected void onPostExecute(List<Clock> clocks) {
                super.onPostExecute(clocks);
                // Alarms are scheduled and stored only when the list has at least one clock.
                if(clocks.size()>0){
                    setAlarm(clocks);
                    saveClock2Location(clocks);
                }
            }
        };
        task.execute();
    }
    private void setAlarm(List<Clock> clocks) {
        for (Clock clock : clocks) {
            boolean open = clock.isOpen();
            String clockImei = clock.getImei();
            // Only open clocks that belong to this device's IMEI get an alarm; other clocks in the
            // list are skipped.
            if(open && clockImei.equals(imei)){
//                开启闹钟
                String time = clock.getTime();
                // The time is split at ':', so for "07:30" the hour is 7 and the minute is 30.
                String[] strs = time.split(":");
                int hour = Integer.parseInt(strs[0]);
                int minute = Integer.parseInt(strs[1]);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY,hour);
                calendar.set(Calendar.MINUTE,minute);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);
                Calendar currentTime = Calendar.getInstance();
                // A time already reached today moves one day on: at 08:00 a 07:30 clock first
                // fires at 07:30 the next day, then every 86,400,000 ms.
                if(calendar.getTimeInMillis()<=currentTime.getTimeInMillis()){
                    calendar.setTimeInMillis(calendar.getTimeInMillis()+24*60*60*1000);
                }
                String beizhu = clock.getBeizhu();
                Long id = clock.getId();
                Intent intent = new Intent();
                // The clock id is both the extra and the request code, so each clock gets its own
                // PendingIntent, and scheduling the same id again replaces its earlier alarm.
                intent.putExtra("id",id.intValue());
                intent.putExtra("beizhu",beizhu);
                intent.setClass(this,AlarmReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,id.intValue(),intent,0);
                am.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),24*60*60*1000,pendingIntent);
            }
        }
    }

    private void getToken(final Users user) {
        AsyncTask<Void, Integer, Token> task = new AsyncTask<Void, Integer, Token>() {
            @Override
            protected Token doInBackground(Void... voids) {
                return DataService.gettoken(imei,user.getName(),null);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Token token) {
                super.onPostExecute(token);
                // On success the token is saved first, so the next launch finds it in preferences
                // and connects without a request.
                if(token!=null){
                    saveToken(token);
                    connect(token.getToken());
                }else{
                    // A null token starts another request 3 seconds later, repeating until one
                    // succeeds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getToken(user);
                        }
                    }, 3000);
                }

            }
        };
        task.execute();

    }

    private void saveToken(Token token) {
        // The same "xql" file that onCreate reads the token from.
        SharedPreferences preferences = getSharedPreferences("xql", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("token",token.getToken());
        // The user id is saved with the token but is not read in this class.
        edit.putString("userid",token.getUserId());
        edit.commit();
    }
    /**
     * 连接融云服务器
     * @param token 融云token
     */
    private void connect(String token) {
        // Connects only when the current process is the app's main process, whose name equals the
        // package name; other processes skip the connection.
        if (getApplicationInfo().packageName.equals(MyApplication.getCurProcessName(getApplicationContext()))) {
            // The result is not acted on: wrong-token, success and error callbacks all do nothing.
            RongIMClient.connect(token,  new RongIMClient.ConnectCallback()  {

                @Override
                public void onTokenIncorrect() {

                }

                @Override
                public void onSuccess(String userId) {

                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {

                }
            });
        }
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onNetChange(int netMobile) {
        super.onNetChange(netMobile);
        // No connection shows the settings prompt. Any other value restarts the permission and
        // activation flow.
        if (netMobile == NetUtil.NETWORK_NONE) {
            setNetwork();
        } else {
            getQuanXianImei();
        }
    }
}
