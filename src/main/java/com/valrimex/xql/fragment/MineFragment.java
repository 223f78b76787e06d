/*
 * Shows the user's own page: the user's and partner's avatars and nicknames, the VIP status, and
 * entries to the profile, invitation, share, feedback, help, about and VIP screens. Data comes in
 * through the three-argument constructor or setUpDatas, and both lead to initViews. onCreateView
 * only fills the views when user is already set. Unbinding runs a confirmation dialog, a
 * background clearrelation call and a GetUserTask reload, then removed(). removed() resets the
 * partner views, clears the private conversation, tells the host through RemoveLintener and posts
 * message 2 to the static handler. removed() is also reached from the registered broadcast
 * receiver.
 */
package com.valrimex.xql.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.valrimex.payapi.PayService;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.AboutActivity;
import com.valrimex.xql.activity.FeedbackActivity;
import com.valrimex.xql.activity.HelpActivity;
import com.valrimex.xql.activity.InvitationActivity;
import com.valrimex.xql.activity.PersonalDataActivity;
import com.valrimex.xql.activity.VipCenterActivity;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.SendMsgUtils;
import com.valrimex.xql.vo.Users;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Click handling for every injected row and avatar is routed through the single onClick below,
 * registered in setListener.
 */
public class MineFragment extends Fragment implements View.OnClickListener{

    @ViewInject(R.id.rl_mine_info)
    private RelativeLayout rlMineInfo;                          //个人信息

    @ViewInject(R.id.tv_mine_remove)
    private TextView tvRemove;                                  //解除关系

    @ViewInject(R.id.rl_mine_share)
    private RelativeLayout rlShare;                             //分享应用

    @ViewInject(R.id.rl_mine_feedback)
    private RelativeLayout rlFeedback;                          //意见反馈

    @ViewInject(R.id.rl_mine_help)
    private RelativeLayout rlHelp;                              //帮助

    @ViewInject(R.id.rl_mine_about)
    private RelativeLayout rlAbout;                             //关于

    @ViewInject(R.id.rl_mine_vip)
    private RelativeLayout rlVip;                               //VIP

    @ViewInject(R.id.iv_mine_avatar)
    private ImageView ivMyAvatar;                               //我的头像

    @ViewInject(R.id.iv_mine_avatar_another)
    private ImageView ivFriendAvatar;                           //情人头像

    @ViewInject(R.id.tv_mine_nickname)
    private TextView tvMyNickname;                              //我的昵称

    @ViewInject(R.id.tv_mine_nickname_another)
    private TextView tvFriNickname;                             //情人昵称

    private View view;
    /**
     * Local avatar file for the user; when it exists it takes precedence over the server avatar
     * URL in initViews.
     */
    private File imageFile;
    private Users user;
    private Users friendUser;
    /**
     * Cached in initViews only when a partner exists, and later used to tell the partner about an
     * unbinding.
     */
    private String friendImei;
    /**
     * Created at most once per fragment instance and registered on the activity, so it stays
     * registered across view rebuilds until onDestroy.
     */
    private BroadcastReceiver receiver; //声明一个广播接收者全局变量
    @ViewInject(R.id.tv_mine_vipstatus)
    private TextView tv_mine_vipstatus;
    /**
     * Host activity, cast in onAttach; it receives the now-null partner after an unbinding.
     */
    private RemoveLintener removeLintener;
    /**
     * Static, so it is shared by every instance and set only through setHandler; removed() sends
     * to it, so setHandler must have run before any unbinding completes.
     */
    private static Handler minehandler;

    public MineFragment()
    {

    }

    /**
     * When the system recreates the fragment it uses the empty constructor instead, leaving user
     * null, so onCreateView skips initViews until setUpDatas supplies data.
     */
    @SuppressLint("ValidFragment")
    public MineFragment(File imageFile, Users user, Users friendUser)
    {
        this.imageFile=imageFile;
        this.user=user;
        this.friendUser=friendUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_mine, null);
        // Visible only on KitKat and later, where it serves as a spacer under the translucent
        // status bar.
        statusBar = (TextView) view.findViewById(R.id.statusBar);
        //设置,沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBar.setVisibility(View.VISIBLE);
        }else {
            statusBar.setVisibility(View.GONE);
        }
        // Injection must happen before initViews and setListener, because both use the annotated
        // fields.
        x.view().inject(this, view);

        if(receiver==null) //视图重建时接收者已注册, 不再重复注册
        {
            receiver = new InnerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_broadcast_remove");
            getActivity().registerReceiver(receiver, filter);
        }

        if(user!=null)
        {
            initViews();
        }


        setListener();
        return view;
    }
    private TextView statusBar;
    /**
     * Any exception, for example a null avatar or views not yet injected, is printed and
     * swallowed, leaving the views partly filled.
     */
    public void initViews(){
        try
        {
            if (imageFile != null && imageFile.exists())
            {
                Picasso.with(getActivity()).load(imageFile).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivMyAvatar);
            } else
            {
                // Server avatar requested through DataService's resize helper at size 200, then
                // cropped to a circle like the local file.
                String url = DataService.getResizeUrl(user.getAvatar(), 200);
                Picasso.with(getActivity()).load(url).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivMyAvatar);
            }
            tvMyNickname.setText(user.getName());

            if (friendUser != null)
            {
                String friendUrl = DataService.getResizeUrl(friendUser.getAvatar(), 200);
                Picasso.with(getActivity()).load(friendUrl).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivFriendAvatar);
                tvFriNickname.setText(friendUser.getName());
                friendImei = friendUser.getImei();
                // This label decides what tapping tvRemove does: with a partner it unbinds,
                // without one it goes to the invitation screen.
                tvRemove.setText(R.string.text_remove);

            } else
            {
                tvRemove.setText(R.string.text_invit);
            }
        }catch (Exception e)
        {
           e.printStackTrace();
        }

    }
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId())
        {
            case R.id.iv_mine_avatar_another:
                // Tapping the partner avatar with no partner bound opens the invitation screen
                // instead of the profile.
                if(friendUser==null)
                {
                    goToInvitationActivity();
                    return;
                }
                intent = new Intent(getActivity(), PersonalDataActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("friendUser", friendUser);
                intent.putExtra("imageFile", imageFile);
                startActivity(intent);
                break;
            case R.id.iv_mine_avatar:
            case R.id.rl_mine_info: //我的信息
                goToPersonalActivity();
                break;
            case R.id.tv_mine_remove: //解除关系

                // Dispatch is by the displayed text, so only these two exact literals act; any
                // other label text makes the tap do nothing.
                String str=tvRemove.getText().toString().trim();
                if("解除关系".equals(str))
                {
                    removeRelation();
                }else if("申请绑定".equals(str))
                {
                    goToInvitationActivity();
                }
                break;
            case R.id.rl_mine_share: //分享应用
                // Shares a web link with the app icon as thumbnail to the five listed platforms;
                // outcomes are reported by umShareListener.
                UMImage image = new UMImage(getActivity(), R.drawable.ic_launcher);

                UMWeb web = new UMWeb("http://app.example/share.html");
                web.setTitle("小情侣");//标题
                web.setThumb(image);  //缩略图
                web.setDescription("我们正在使用小情侣，情侣私密聊天更方便，快来下载吧");//描述
                new ShareAction(getActivity()).withMedia(web)
                        .setDisplayList( SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                                SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(umShareListener)
                        .open();
                break;
            case R.id.rl_mine_feedback: //意见反馈
                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.rl_mine_help: //帮助
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.rl_mine_about: //关于
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.rl_mine_vip://VIP
                goToVipCenterActivity();
            default:
                break;
        }
    }

    private void goToVipCenterActivity() {
        Intent intent;
        intent = new Intent(getActivity(), VipCenterActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("imageFile", imageFile);
        startActivity(intent);
    }

    /**
     * Shows a toast naming the platform for success, failure and cancel; the start callback does
     * nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            //分享开始的回调
        }
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(),platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity(), platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(),platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    private void goToInvitationActivity() {
        Intent intent;
        intent = new Intent(getActivity(), InvitationActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("imageFile", imageFile);
        startActivity(intent);
    }

    private void goToPersonalActivity() {
        Intent intent;
        intent = new Intent(getActivity(), PersonalDataActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("friendUser", friendUser);
        intent.putExtra("imageFile", imageFile);
        intent.putExtra("isDisplayMineInfo", true);
        // Request code 4 is the one onActivityResult handles; results from other requests are
        // ignored there.
        startActivityForResult(intent, 4);
    }

    /**
     * One intent reused for every result, so each broadcast overwrites the same action and three
     * extras.
     */
    private Intent broadcastIntent = new Intent();
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 4:
                // Only a successful result is handled, and data is read without a null check.
                if (resultCode == Activity.RESULT_OK)
                {
                    File imageFile = (File) data.getSerializableExtra("imageFile");
                    Users user = (Users) data.getSerializableExtra("user");
                    Users friendUser = (Users) data.getSerializableExtra("friendUser");

                    broadcastIntent.setAction("action_broadcast_updata_userinfo");
                    broadcastIntent.putExtra("imageFile", imageFile);
                    broadcastIntent.putExtra("user", user);
                    broadcastIntent.putExtra("friendUser", friendUser);
                    // The fragment does not update its own views here; its receiver listens only
                    // for the remove action, so the new data returns only if something calls
                    // setUpDatas.
                    getActivity().sendBroadcast(broadcastIntent);
                }
                break;
        }
    }

    /**
     * 系统分享
     * @param activityTitle
     * @param msgTitle
     * @param msgText
     * @param imgPath
     */
    public void shareMsg(String activityTitle, String msgTitle, String msgText,String imgPath)
    {
        // A null or empty path gives a plain-text share. An existing regular file is attached as
        // image/jpg through a file URI. A path that is not an existing file leaves the intent with
        // no type.
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
        } else {
            File f = new File(imgPath);
            if (f != null && f.exists() && f.isFile()) {
                intent.setType("image/jpg");
                Uri u = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // NEW_TASK lets the chooser start even when the context has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, activityTitle));
    }
    /**
     * 解除关系
     */
    public void removeRelation()
    {
        // Nothing is removed until the user confirms; cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon_remove_relation);
        builder.setTitle("温馨提示");
        builder.setMessage("失去的爱不能重来，解除关系后你们数据将被清空！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The server call is keyed by the user's own imei, not the partner's.
                String imei = user.getImei(); //获取自己的imei
                clearRelation(imei); //解除关系
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 解除关系
     */
    private void clearRelation(final String imei)
    {
        // The network call runs off the UI thread. A result of 0 means success and triggers a user
        // reload and a notice to the partner; any other value only shows a failure toast.
        AsyncTask<Void,Void,Integer> removeTask=new AsyncTask<Void,Void,Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                return DataService.clearrelation(imei);
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                super.onPostExecute(result);
                if(result==0)
                {
                    //查询最新的user
                    new GetUserTask().execute(imei);

                    //通知对方解除关系
                    SendMsgUtils.sendTouChuangMsg("action_remove", friendImei);
                }else
                {
                    Toast.makeText(getActivity(), "解除关系失败!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        removeTask.execute();
    }

    /**
     * Reloads the user by imei after an unbinding. A null result leaves the fields and views
     * unchanged.
     */
    class GetUserTask extends AsyncTask<String,Void,Users>
    {
        @Override
        protected Users doInBackground(String... params)
        {
            return DataService.getUsers(params[0]);
        }

        @Override
        protected void onPostExecute(Users user)
        {
            super.onPostExecute(user);
            if(user!=null)
            {
                // Replaces the fragment's user before the views are reset, so later taps use the
                // post-unbinding data.
                MineFragment.this.user = user;
                //重置解除关系后的界面
                removed(user);
            }

        }
    }

    //解除关系后重置界面并清空会话
    public void removed(Users userpar)
    {
        // A null user, for example from a broadcast without the extra, makes the whole reset a
        // no-op.
        if(userpar!=null)
        {
            ivFriendAvatar.setImageResource(R.drawable.default_avatar);
            tvFriNickname.setText(R.string.text_invit_wait);
            tvRemove.setText(R.string.text_invit);

            //删除会话信息
            RongIMClient.getInstance().clearMessages(Conversation.ConversationType.PRIVATE,userpar.getFriendImei(),new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
            // Cleared before the host is notified, so the host always receives null.
            friendUser = null;

            removeLintener.removed(friendUser);

            //通知处理器
            Message msg = Message.obtain();
            msg.obj = userpar;
            // What code 2 is the signal the shared handler gets, with the updated user as its
            // object.
            msg.what = 2;
            minehandler.sendMessage(msg);
        }

    }
    /**
     * Stores the new data and redraws at once. If the views are not injected yet, initViews
     * swallows the error, and onCreateView later renders from these fields.
     */
    public void setUpDatas(File file,Users userpar,Users friendUserpar)
    {
        // save view params
        imageFile = file;
        this.user = userpar;
        this.friendUser = friendUserpar;

        // reset view params
        initViews();
    }

    /**
     * Resume调用
     */
    @Override
    public void onResume()
    {
        // VIP status is read from PayService for this device's IMEI. An active payment shows a
        // plan label, a past payment shows expired, and otherwise none.
        super.onResume();

        //判断用户是否支付过，是就显示VIP
        if(PayService.isAlive(getActivity(),MyApplication.getIMEI(getActivity())))
        {
            //取出是几类用户
            String paytype=PayService.getPayType(getActivity(),MyApplication.getIMEI(getActivity()));
            // Each known pay-type code maps to its own label; an unrecognised code falls back to
            // the generic VIP label.
            if("99".equals(paytype))
            {
                tv_mine_vipstatus.setText("已开通VIP会员");
            }else if("199".equals(paytype))
            {
                tv_mine_vipstatus.setText("已开通VIP包月会员");
            }else if("299".equals(paytype))
            {
                tv_mine_vipstatus.setText("已开通半年VIP会员");
            }else if("399".equals(paytype))
            {
                tv_mine_vipstatus.setText("已开通包年VIP会员");
            }else if("499".equals(paytype))
            {
                tv_mine_vipstatus.setText("已开通永久VIP会员");
            }else
            {
                tv_mine_vipstatus.setText("已开通VIP会员");
            }

        }else if(PayService.isPayed(getActivity(),MyApplication.getIMEI(getActivity())))
        {
            tv_mine_vipstatus.setText("VIP会员已过期");
        }else
        {
            tv_mine_vipstatus.setText("未开通VIP会员");
        }

    }

    /**
     * 接收解除关系广播
     */
    public class InnerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The user extra is read before the action is checked; only the remove action leads to
            // removed().
            Users userpar = (Users) intent.getSerializableExtra("user");
            if ("action_broadcast_remove".equals(action))
            {


                removed(userpar);
            }
        }
    }

    /**
     * Must be called before any unbinding completes, because removed() sends to this handler
     * without a null check.
     */
    public static void setHandler(Handler handler)
    {
        minehandler=handler;
    }

    /**
     * Requires the injected views, so it runs after injection in onCreateView.
     */
    private void setListener() {
        ivFriendAvatar.setOnClickListener(this);
        ivMyAvatar.setOnClickListener(this);
        rlMineInfo.setOnClickListener(this);
        tvRemove.setOnClickListener(this);
        rlShare.setOnClickListener(this);
        rlHelp.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        rlFeedback.setOnClickListener(this);
        rlVip.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RemoveLintener, otherwise this cast throws
        // ClassCastException at attach time.
        removeLintener= (RemoveLintener) context;
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreateView, which lasts for the whole fragment
        // rather than each view.
        getActivity().unregisterReceiver(receiver); //解除广播接收者
        super.onDestroy();
    }

    public interface RemoveLintener
    {
        public void removed(Users user);

    }
}
