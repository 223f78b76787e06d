/*
 * ListView adapter over a caller-supplied list of Clock items. The list is held by reference, so
 * removeClock and addDatas change the caller's list as well. Neither of them calls
 * notifyDataSetChanged, so the list refreshes only when the caller does. Each row shows a time, a
 * note and an on/off switch. Toggles are passed to the registered SwitchBtnInterface together with
 * the row position.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrimex.xql.R;
import com.valrimex.xql.view.SwitchButton;
import com.valrimex.xql.vo.Clock;

import java.util.List;

public class ClockAdapter extends BaseAdapter {

    private List<Clock> clocks;
    private Context context;
    private String imei;
    private LayoutInflater inflater;

    public ClockAdapter(Context context, List<Clock> clocks, String imei) {
        this.clocks = clocks;
        this.context = context;
        this.imei = imei;
        inflater = LayoutInflater.from(context);
    }

    public void removeClock(int position) {
        clocks.remove(position);
    }

    public void addDatas(Clock clock) {
        clocks.add(clock);
    }

    public List<Clock> getClock() {
        return clocks;
    }

    @Override
    public int getCount() {
        return clocks.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Clock; use getClock().get(position) to
        // get the item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    //声明接口成员变量
    private  SwitchBtnInterface switchBtnInterface;
    //让外部可设置这个接口实例的接口
    public void switchBtnSetOnChange(SwitchBtnInterface switchBtnInterface){
        this.switchBtnInterface = switchBtnInterface;
    }
    //自定义开关图标变换接口
    public interface SwitchBtnInterface{
        /**
         * Receives the switch's new state and the list position of the row that was toggled.
         */
        public abstract void onChange(boolean isChecked,int position);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Clock clock = clocks.get(position);
        // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only once
        // per inflated row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_clock, null);
            holder.sbOpen = (SwitchButton) convertView.findViewById(R.id.sb_alarm_open);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_alarm_time);
            holder.tvBeizhu = (TextView) convertView.findViewById(R.id.tv_alarm_beizhu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A clock whose IMEI equals the adapter's imei counts as the user's own: its switch stays
        // enabled and its time gets the "mine" colour. Any other clock gets a disabled switch and
        // the other colour.
        if (clock.getImei().equals(imei)) {
            holder.sbOpen.setEnableEffect(false);//设置使能动画效果
            holder.sbOpen.setEnabled(true);
            holder.sbOpen.setChecked(clock.isOpen());
            holder.tvTime.setBackgroundResource(R.color.color_clock_mine);
        } else {
            holder.sbOpen.setEnableEffect(false);
            holder.sbOpen.setChecked(clock.isOpen());
            holder.tvTime.setBackgroundResource(R.color.color_clock_his);
            holder.sbOpen.setEnabled(false);
        }
        holder.tvTime.setText(clock.getTime());
        holder.tvBeizhu.setText(clock.getBeizhu());
        // Reset on every bind so that a recycled row reports the position it shows now, not the
        // position it was first created for.
        holder.sbOpen.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // With no interface registered, toggles change only the switch and are not
                // reported.
                if (switchBtnInterface != null) {
                    switchBtnInterface.onChange(isChecked,position);
                }}
        });
        return convertView;
    }

    /**
     * Caches the three child views in the row's tag.
     */
    class ViewHolder {
        public TextView tvTime;
        public TextView tvBeizhu;
        public SwitchButton sbOpen;
    }

}
