/*
 * Feedback form. Submitting shows a progress dialog, checks the trimmed text, and sends it with
 * this device's imei through DataService.fankui on a background task. Success thanks the user and
 * closes the screen; a -1 result shows a retry message and keeps the screen open with its text.
 */
package com.valrimex.xql.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.util.CustomProgressDialog;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ImmersiveStatusBar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 作用：意见反馈
 */
public class FeedbackActivity extends BaseActivity {
    @ViewInject(R.id.iv_feedback_back)
    private ImageView ivBack;
    @ViewInject(R.id.et_feedback_message)
    private EditText etMessage;
    @ViewInject(R.id.btn_feedback_submit)
    private Button btnSubmit;
    /**
     * Created anew on each submit; contentSubmit and the task dismiss whichever one was created
     * last.
     */
    private CustomProgressDialog modiDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        x.view().inject(this);
        setListener();
    }

    @Override
    public void setListener() {
        ivBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_feedback_back:
                finish();
                break;
            case R.id.btn_feedback_submit:
                modiDialog = new CustomProgressDialog(this, "意见提交中···", R.drawable.frame);
                modiDialog.setCanceledOnTouchOutside(false);
                modiDialog.show();
                contentSubmit();
                break;
        }
    }

    /**
     * 意见提交
     */
    private void contentSubmit() {
        final String content = etMessage.getText().toString().trim();
        // Text shorter than five characters after trimming, such as "ok", is rejected without a
        // request. The dialog is dismissed here because no task will run to dismiss it.
        if (content.length() < 5) {
            showToast("请输入5个字以上的内容！");
            modiDialog.dismiss();
        } else {
            final String imei = MyApplication.getIMEI(this);
            AsyncTask<Void, Void, Integer> feedbackTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return DataService.fankui(imei, content);
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    super.onPostExecute(integer);
                    modiDialog.dismiss();
                    // Only -1 counts as failure; any other result, including 0, is treated as
                    // success.
                    if (integer != -1) {
                        showToast("感谢您宝贵的意见，我们会尽快处理！");
                        finish();
                    } else {
                        showToast("提交失败，请重试。");
                    }
                }
            };
            feedbackTask.execute();
        }
    }
}
