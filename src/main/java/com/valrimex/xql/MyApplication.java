/*
 * Process-wide Application. On creation it stores itself for getApp, opens the "xql" preferences,
 * and starts xUtils, the app's DataService and the RongIM client, all with the server_url string.
 * The logged-in Users object is kept in memory and mirrored to a serialized "users" file in the
 * app's files directory, and getUsers reads that file lazily when memory is empty. Filter choices
 * and the exit flag are kept in preferences; the avatar flag lives only in memory.
 */
package com.valrimex.xql;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.valrimex.xql.util.DataService;
import com.valrimex.xql.vo.CmdNotificationMessage;
import com.valrimex.xql.vo.Users;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.xutils.x;

/**
 * 作用：全局Application，保存当前登录用户和筛选条件
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, so getApp returns null until onCreate has run.
     */
    private static MyApplication app;
    private Users users;
    private Handler handler;
    private boolean modifyAvatar;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        preferences = getSharedPreferences("xql", Context.MODE_PRIVATE);
        x.Ext.init(this);
        String url = getString(R.string.server_url);
        DataService.init(this, url);
        // The same server_url is given for both server addresses the client takes.
        RongIMClient.setServerInfo(url, url);
        RongIM.init(this);
        // Registers the app's own message class so that messages of that type can be decoded.
        RongIM.registerMessageType(CmdNotificationMessage.class);
    }

    public static MyApplication getApp() {
        return app;
    }

    /**
     * 手机的IMEI号，作为用户的唯一标识
     */
    public static String getIMEI(Context context) {
        // getDeviceId requires the READ_PHONE_STATE permission, and on a device without a phone
        // radio it can return null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public String getIMSI() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    /**
     * 当前进程名，找不到时为包名
     */
    public static String getCurProcessName(Context context) {
        // Matches this process's pid against the running processes; if the list is null or holds
        // no match, the package name is used instead, which is the main process's default name.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * 当前登录用户，内存中没有时从本地文件读取
     */
    public synchronized Users getUsers() {
        // Synchronized with setUsers, so a read never overlaps this object's own write of the
        // file. A missing or unreadable file leaves users null, and the read is tried again on the
        // next call.
        if (users == null) {
            File file = new File(getFilesDir(), "users");
            if (file.exists()) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                    users = (Users) in.readObject();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return users;
    }

    public synchronized void setUsers(Users users) {
        // Memory is updated first, so the new user is returned even if writing the file fails;
        // passing null writes null, which a later cold start reads back as null.
        this.users = users;
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), "users")));
            out.writeObject(users);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 本地头像文件，没有选择过头像时为null
     */
    public File getImageFile() {
        String path = preferences.getString("image_path", null);
        // Only the stored path is wrapped; no check is made that the file still exists.
        return path == null ? null : new File(path);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void saveIsExitStatus(boolean isExit) {
        // commit writes to disk synchronously on the calling thread.
        preferences.edit().putBoolean("isExit", isExit).commit();
    }

    public String getFilterSex() {
        // Defaults to "无" when no sex filter has been saved, while the time filter defaults to
        // null.
        return preferences.getString("filter_sex", "无");
    }

    public void saveFilterSex(String sex) {
        preferences.edit().putString("filter_sex", sex).commit();
    }

    public String getFilterTime() {
        return preferences.getString("filter_time", null);
    }

    public void saveFilterTime(String time) {
        preferences.edit().putString("filter_time", time).commit();
    }

    /**
     * Kept only in memory, so it is false again after the process restarts.
     */
    public boolean isModifyAvatar() {
        return modifyAvatar;
    }

    public void setModifyAvatar(boolean modifyAvatar) {
        this.modifyAvatar = modifyAvatar;
    }
}
