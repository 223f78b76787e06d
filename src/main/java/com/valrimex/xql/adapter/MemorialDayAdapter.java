/*
 * ListView adapter over a caller-supplied list of MemorialDay entries, shown as a countdown. The
 * list is held by reference and changed in place by the remove and add methods, neither of which
 * calls notifyDataSetChanged. Each row splits the entry's dash-separated time into a large day
 * field and a smaller field for the first two parts. It colours the date block by whether the
 * entry's IMEI matches the adapter's imei, and shows either an arrival text or the days remaining.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrimex.xql.R;
import com.valrimex.xql.vo.MemorialDay;

import java.util.List;

public class MemorialDayAdapter extends BaseAdapter {

    private List<MemorialDay> dates;
    private Context context;
    private String imei;
    private LayoutInflater inflater;
    private final int TYPE1 = 0;
    private final int TYPE2 = 1;

    public MemorialDayAdapter(Context context, List<MemorialDay> dates, String imei) {
        this.dates = dates;
        this.context = context;
        this.imei = imei;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public MemorialDay getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The tag is set here and read back just below, so new rows and recycled rows take the
            // same path from then on.
            convertView = inflater.inflate(R.layout.item_memorial_day, null);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_memorial_date);
            holder.tvDay = (TextView) convertView.findViewById(R.id.tv_momorial_day);
            holder.tvBeizhu = (TextView) convertView.findViewById(R.id.tv_memorial_beizhu);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_memorial_time);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.ll_memorial_date);
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        MemorialDay date = dates.get(position);
        if (date.getImei().equals(imei)) {
            holder.llDate.setBackgroundResource(R.color.color_clock_mine);
        } else {
            holder.llDate.setBackgroundResource(R.color.color_clock_his);
        }
        // The third dash-separated part goes to the day field, and the first two, joined by two
        // spaces, go to the date field. For example, "a-b-c" shows "c" and "a  b". A time with
        // fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] strDates = date.getTime().split("-");
        holder.tvDay.setText(strDates[2]);
        holder.tvDate.setText(strDates[0] + "  " + strDates[1]);
        int time = date.getBetweenDays();
        // Zero days shows the plain note with "到了" ("arrived"). Any other value shows "距 note 还有"
        // ("until note, still") followed by the count, e.g. 5 shows "5天".
        if (time == 0) {
            holder.tvBeizhu.setText(date.getBeizhu());
            holder.tvTime.setText("到了");
        } else {
            holder.tvBeizhu.setText("距 " + date.getBeizhu() + " 还有");
            holder.tvTime.setText(time + "天");
        }
        return convertView;
    }

    /**
     * The index must be within the list, or List.remove throws.
     */
    public void removeMemorialDay(int position) {
        dates.remove(position);

    }

    public void addMemorialDay(MemorialDay date) {
        dates.add(date);
    }

    public List<MemorialDay> getMemorialDay() {
        return dates;
    }

    class ViewHolder {
        public TextView tvDate;
        public TextView tvDay;
        public TextView tvBeizhu;
        public TextView tvTime;
        public LinearLayout llDate;
    }
}
