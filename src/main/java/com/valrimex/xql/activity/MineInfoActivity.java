/*
 * Edits one profile field (nickname, gender, birthday, mobile number or signature), chosen by the
 * integer "type" extra, and hands the new value back through setResult. onCreate inflates the
 * layout, injects the annotated views and then calls initViews. initViews shows only that field's
 * section, fills it from the "text" extra and wires a handler that packs the value into a result
 * Intent and finishes. The birthday section keeps its star-sign and age labels in step with the
 * DatePicker, and the signature section adds a watcher that counts and caps its length. The back
 * icon finishes with no result set.
 */
package com.valrimex.xql.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrimex.xql.R;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.view.ClearEditText;

import java.util.Calendar;
import java.util.Date;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MineInfoActivity extends BaseActivity {

    @ViewInject(R.id.iv_mineinfo_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_mineinfo_save)
    private TextView tvSave;
    @ViewInject(R.id.tv_mineinfo_title)
    private TextView tvTitle;

    /**
     * Maximum signature length in characters, used both for the initial remaining-count label and
     * by the watcher in wordLimit.
     */
    private int num = 50;
    //昵称
    @ViewInject(R.id.ll_mineinfo_nickname)
    private LinearLayout llNickname;
    @ViewInject(R.id.et_mineinfo_nickname)
    private ClearEditText etNickname;
    //手机号码
    @ViewInject(R.id.ll_mineinfo_mobile)
    private LinearLayout llMobile;
    @ViewInject(R.id.et_mineinfo_mobile)
    private ClearEditText etMobile;
    //签名
    @ViewInject(R.id.ll_mineinfo_qianming)
    private LinearLayout llQianming;
    @ViewInject(R.id.tv_mineinfo_wordnumber)
    private TextView tvWordNumber;
    @ViewInject(R.id.et_mineinfo_qianming)
    private ClearEditText etQianming;
    //性别
    @ViewInject(R.id.ll_mineinfo_sex)
    private LinearLayout llSex;
    @ViewInject(R.id.tv_mineinfo_male)
    private TextView tvMale;
    @ViewInject(R.id.tv_mineinfo_female)
    private TextView tvFemale;
    @ViewInject(R.id.iv_mineinfo_choose_female)
    private ImageView ivChooseFemale;
    @ViewInject(R.id.iv_mineinfo_choose_male)
    private ImageView ivChooseMale;
    //出生年月
    @ViewInject(R.id.ll_mineinfo_brithday)
    private LinearLayout llBrithday;
    @ViewInject(R.id.tv_mineinfo_star)
    private TextView tvStar;
    @ViewInject(R.id.tv_mineinfo_age)
    private TextView tvAge;
    @ViewInject(R.id.dp_mineinfo_brithday)
    private DatePicker dpBrithday;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before injection, and injection must run before initViews and
        // setListener, because every annotated field stays null until x.view().inject fills it
        // from this layout.
        setContentView(R.layout.activity_mine_info);
        ImmersiveStatusBar statusBar = new ImmersiveStatusBar(this);
        statusBar.setColor(R.color.color_top);
        statusBar.initWindows();
        x.view().inject(this);
        initViews();
        setListener();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        Intent it = getIntent();
        // A missing "type" gives -1, which matches no case, so no section is shown and no save
        // handler is attached.
        int type = it.getIntExtra("type", -1);
        String text = it.getStringExtra("text");
        switch (type) {
            case 0:
                tvTitle.setText("昵称");
                llNickname.setVisibility(View.VISIBLE);
                etNickname.setText(text);
                // Places the cursor at the end of the prefilled nickname.
                etNickname.setSelection(text.length());
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String nickname = etNickname.getText().toString().trim();
                        // The nickname is trimmed first, so input made only of spaces is rejected
                        // with a toast and the screen stays open.
                        if (StringUtil.isEmpty(nickname)) {
                            showToast("昵称不能为空!");
                        } else {
                            Intent intent = new Intent(MineInfoActivity.this, PersonalDataActivity.class);
                            intent.putExtra("text", nickname);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                break;
            case 1:
                tvTitle.setText("性别");
                llSex.setVisibility(View.VISIBLE);
                // The check mark starts on male only when the incoming text is exactly "男"; any
                // other value, including null, marks female.
                if ("男".equals(text)) {
                    ivChooseMale.setVisibility(View.VISIBLE);
                } else {
                    ivChooseFemale.setVisibility(View.VISIBLE);
                }
                // The save button is hidden here because tapping either label already returns the
                // chosen label text and finishes.
                tvSave.setVisibility(View.GONE);
                tvMale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivChooseMale.setVisibility(View.VISIBLE);
                        ivChooseFemale.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(MineInfoActivity.this, PersonalDataActivity.class);
                        intent.putExtra("text", tvMale.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                tvFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivChooseMale.setVisibility(View.INVISIBLE);
                        ivChooseFemale.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(MineInfoActivity.this, PersonalDataActivity.class);
                        intent.putExtra("text", tvFemale.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case 2:
                tvTitle.setText("出生年月");
                llBrithday.setVisibility(View.VISIBLE);
                // The placeholder for an unset birthday is replaced by a fixed default date so
                // initBrithDayViews always receives a "year-month-day" string it can split.
                if("未设置".equals(text)){
                    text = "2017-3-8";
                }
                initBrithDayViews(text);
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int _year = dpBrithday.getYear();
                        // DatePicker months are zero-based, so one is added to get the calendar
                        // month.
                        int _month = dpBrithday.getMonth() + 1;
                        int _day = dpBrithday.getDayOfMonth();
                        String date = "";
                        // Month and day are zero-padded to two digits to form yyyy-MM-dd; for
                        // example 1990, month index 2 and day 5 become "1990-03-05".
                        if (_month < 10 && _day < 10) {
                            date = _year + "-0" + _month + "-0" + _day;
                        } else if (_month < 10) {
                            date = _year + "-0" + _month + "-" + _day;
                        } else if (_day < 10) {
                            date = _year + "-" + _month + "-0" + _day;
                        } else {
                            date = _year + "-" + _month + "-" + _day;
                        }

                        Intent intent = new Intent(MineInfoActivity.this, PersonalDataActivity.class);
                        intent.putExtra("date", date);
                        // The star sign and age are read from the labels the date listener last
                        // updated, so they match the date in the picker.
                        intent.putExtra("star", tvStar.getText().toString().trim());
                        intent.putExtra("age", tvAge.getText().toString().trim());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case 3:
                tvTitle.setText("手机号");
                llMobile.setVisibility(View.VISIBLE);
                if (!StringUtil.isEmpty(text) && !"未设置".equals(text)) {
                    // Any text longer than 11 characters is cut to its first 11 before it is shown
                    // in the field.
                    if(text.length() > 11){
                        text = text.substring(0,11);
                    }
                    etMobile.setText(text);
                    etMobile.setSelection(text.length());
                } else {
                    etMobile.setText("");
                }

                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trimmed input must pass StringUtil.isMobile; otherwise a toast is
                        // shown and nothing is returned.
                        if (StringUtil.isMobile(etMobile.getText().toString().trim())) {
                            Intent intent = new Intent(MineInfoActivity.this, PersonalDataActivity.class);
                            intent.putExtra("text", etMobile.getText().toString().trim());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showToast("你输入的号码不正确，请核对后再输。");
                        }
                    }
                });
                break;
            case 4:
                tvTitle.setText("个人签名");
                llQianming.setVisibility(View.VISIBLE);
                // The default signature placeholder counts as empty, so the field starts blank
                // instead of holding that text.
                if (!StringUtil.isEmpty(text) && !"这家伙很懒，什么也没有留下！".equals(text)) {
                    etQianming.setText(text);
                    etQianming.setSelection(text.length());
                    // Remaining characters are the limit minus the prefilled length; for example
                    // 12 characters leave "38".
                    tvWordNumber.setText(num - text.length() + "");
                } else {
                    etQianming.setText("");
                }
                // The watcher is attached after the prefill, so the setText calls above do not
                // trigger it.
                wordLimit();
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MineInfoActivity.this, PersonalDataActivity.class);
                        // The signature is returned untrimmed, unlike the nickname and mobile
                        // values.
                        intent.putExtra("text", etQianming.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                break;
        }
    }

    /**
     * Expects text as year-month-day separated by dashes, with at least three numeric parts. It
     * fills the star and age labels from that date, then starts the picker on it.
     */
    private void initBrithDayViews(String text) {
        String[] _date = text.split("-");
        // For example "2017-3-8" gives year 2017, month 3 and day 8.
        int year = Integer.parseInt(_date[0]);
        int month = Integer.parseInt(_date[1]);
        int day = Integer.parseInt(_date[2]);
        tvStar.setText(DateUtil.getAstro(month, day));

        com.umeng.socialize.utils.Log.e("MineInfo", "自己设置年=" + year + "自己设置月=" + month + "自己设置日=" + day);

        // Age is derived from the date parsed with the yyyy-MM-dd pattern, which becomes the label
        // value with the age suffix.
        Date _birthday = DateUtil.parseStrDate(text, "yyyy-MM-dd");
        tvAge.setText(DateUtil.getAgeByBirthday(_birthday) + "岁");

        // The picker takes a zero-based month, so the parsed month is reduced by one; "2017-3-8"
        // starts it at (2017, 2, 8).
        dpBrithday.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                com.umeng.socialize.utils.Log.e("MineInfo", "选择年=" + year + "选择月=" + monthOfYear + "选择日=" + dayOfMonth);
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                long choosePickerTime = calendar.getTimeInMillis();
                Calendar c = Calendar.getInstance();
                int ys = c.get(Calendar.YEAR);
                int ms = c.get(Calendar.MONTH);
                int rs = c.get(Calendar.DATE);
                com.umeng.socialize.utils.Log.e("MineInfo", "当前年=" + ys + "当前月=" + ms + "当前日=" + rs);
                // A chosen day after now is pulled back to today. calendar keeps the current time
                // of day, so only a later day counts as later, not today itself. updateDate calls
                // this listener again with today, which sets the labels.
                if (choosePickerTime > c.getTimeInMillis()) {
                    dpBrithday.updateDate(ys, ms, rs);
                    return;
                }
                // The zero-based month from the picker is turned back into a calendar month before
                // parsing and before computing the star sign.
                Date bir = DateUtil.parseStrDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, "yyyy-MM-dd");
                tvAge.setText(DateUtil.getAgeByBirthday(bir) + "岁");
                tvStar.setText(DateUtil.getAstro(monthOfYear + 1,dayOfMonth));
            }
        });
    }


    /**
     * 限制签名字数 最多50字
     */
    private void wordLimit() {
        // The watcher keeps the field at most num characters and keeps the remaining-count label
        // current on every change.
        etQianming.addTextChangedListener(new TextWatcher() {
            private CharSequence wordNum;//记录输入的内容
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the latest full text so afterTextChanged can compare its length against
                // the limit.
                wordNum = s;//实时记录输入的内容
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The label can show a negative count for a moment when input goes over the limit,
                // until the trimming below runs.
                int number = num - s.length();
                tvWordNumber.setText("" + number);
                selectionStart = etQianming.getSelectionStart();
                selectionEnd = etQianming.getSelectionEnd();
                // When the text goes over the limit, the single character before the cursor is
                // removed and the cursor is put back. Typing a 51st character at the end of 50
                // thus deletes it again.
                if (wordNum.length() > num) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    // Setting the text runs this watcher again with the shortened text, which
                    // refreshes the counter label.
                    etQianming.setText(s);
                    etQianming.setSelection(tempSelection);//恢复光标位置
                }
            }
        });
    }

    @Override
    public void setListener() {
        // Only the back icon is routed to onClick here; the save and gender handlers are attached
        // per type in initViews.
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first; the switch then handles only the back icon.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_mineinfo_back:
                // Finishing without setResult leaves the caller with a canceled result, so the
                // profile screen receives no new value.
                finish();
                break;
        }
    }
}
