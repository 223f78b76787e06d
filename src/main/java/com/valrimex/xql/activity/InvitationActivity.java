package com.valrimex.xql.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.vo.Users;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InvitationActivity extends BaseActivity {

	@ViewInject(R.id.et_invitation_code)
	private EditText etCode;
	@ViewInject(R.id.tv_my_nickname)
	private TextView tvMyNickname;
	@ViewInject(R.id.tv_invitation_code)
	private TextView tvCode;
	@ViewInject(R.id.btn_invitation_submit)
	private Button btnSubmit;
	@ViewInject(R.id.btn_invitation_share)
	private Button btnInvite;
	@ViewInject(R.id.btn_invitation_skip)
	private Button btnSkip;
	@ViewInject(R.id.iv_invitation_avatar)
	private ImageView ivMyAvatar;
	private Users user;
	private File imageFile;
	private String imei;
	private CustomProgressDialog invDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);
		imei = MyApplication.getIMEI(this);
		x.view().inject(this);
		initViews();
		setListener();
		ImmersiveStatusBar immersiveStatusBar = new ImmersiveStatusBar(this);
		immersiveStatusBar.setColor(R.color.color_top);
		immersiveStatusBar.initWindows();
	}

	private void initViews() {
		Intent intent = getIntent();
		user = (Users) intent.getSerializableExtra("user");
		imageFile = (File) intent.getSerializableExtra("imageFile");
		if (user == null) {
			user = MyApplication.getApp().getUsers();
		}
		String str = "我的邀请码: <font color='#FF0000'>" + user.getCode() + "</font>";
		tvCode.setText(Html.fromHtml(str));
		tvMyNickname.setText(user.getName());
		String path = "";
		if (imageFile != null && imageFile.exists()) {
			Picasso.with(this).load(imageFile).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivMyAvatar);
		} else {
			path = user.getAvatar();
			path = DataService.getResizeUrl(path, 200);
			Picasso.with(this).load(path).placeholder(R.drawable.default_avatar).transform(new CircleTransform()).into(ivMyAvatar);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_invitation_share:
			shareMsg("分享到:", "小情侣分享信息", "我们正在使用小情侣，情侣私密聊天更方便，快来下载吧！我的邀请码是:" + user.getCode() + "。http://xql.example/xql.html", null);
			break;
		case R.id.btn_invitation_skip:
			Intent mainintent = new Intent(InvitationActivity.this, MainActivity.class);
			mainintent.putExtra("user", user);
			mainintent.putExtra("imageFile", imageFile);
			startActivity(mainintent);
			finish();
			break;
		case R.id.btn_invitation_submit:
			String code = etCode.getText().toString().trim();
			if (code.equals(user.getCode())) {
				Toast.makeText(InvitationActivity.this, R.string.text_invit_not_input_yourself, Toast.LENGTH_SHORT).show();
				return;
			}
			if ("".equals(code)) {
				Toast.makeText(InvitationActivity.this, R.string.text_invit_is_null, Toast.LENGTH_SHORT).show();
				return;
			} else {
				inviteFriend(imei, code);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 分享功能
	 * @param activityTitle 选择器的标题
	 * @param msgTitle 消息标题
	 * @param msgText 消息内容
	 * @param imgPath 图片路径，不分享图片则传null
	 */
	public void shareMsg(String activityTitle, String msgTitle, String msgText, String imgPath) {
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
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, activityTitle));
	}

	@Override
	public void setListener() {
		btnSubmit.setOnClickListener(this);
		btnInvite.setOnClickListener(this);
		btnSkip.setOnClickListener(this);
	}

}
