/*
 * Lists nearby users; each row shows a circular avatar, the name, the signature or a placeholder
 * line, a formatted distance, the last-active time, the age and a badge colored by sex. The
 * adapter works on the caller's list directly: addAllNearDatas and clear change it in place, and
 * getNearbyLists returns that same reference.
 */
package com.valrimex.xql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrimex.xql.R;
import com.valrimex.xql.util.CircleTransform;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.DateUtil;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.vo.Users;

import java.math.BigDecimal;
import java.util.List;

public class NearbyInfoAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the caller's list, not a copy, so changes made through the adapter or by the caller
     * act on the same data.
     */
    private List<Users> userLists;

    public NearbyInfoAdapter(Context context, List<Users> userLists){
        this.context = context;
        this.userLists = userLists;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return userLists.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null){
            holder = new ViewHolder();
            // The row is inflated with a null parent, so layout params from the item's root are
            // not tied to the list.
            view = inflater.inflate(R.layout.item_nearby,null);
            holder.ivAvater = (ImageView) view.findViewById(R.id.iv_nearby_avatar);
            holder.tvNickname = (TextView) view.findViewById(R.id.tv_nearby_nickname);
            holder.tvAge = (TextView) view.findViewById(R.id.tv_nearby_age);
            holder.tvVipLevel = (TextView) view.findViewById(R.id.tv_nearby_viplevel);
            holder.tvIntro = (TextView) view.findViewById(R.id.tv_nearby_intro);
            holder.tvDistance = (TextView) view.findViewById(R.id.tv_naerby_distance);
            holder.tvTime = (TextView) view.findViewById(R.id.tv_nearby_time);
            holder.ivSex = (ImageView) view.findViewById(R.id.iv_nearby_sex);
            holder.rlSex = (RelativeLayout) view.findViewById(R.id.rl_nearby_sex);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        Users user = userLists.get(pos);
        // The avatar loads at resize value 200, shows a default image until it arrives, and is cut
        // to a circle by CircleTransform.
        String url = DataService.getResizeUrl(user.getAvatar(), 200);
        Picasso.with(context)
                .load(url)
                .placeholder(R.drawable.default_avatar)
                .transform(new CircleTransform())
                .into(holder.ivAvater);
        holder.tvNickname.setText(user.getName());
        // An empty signature is replaced by a fixed placeholder line.
        if (StringUtil.isEmpty(user.getQianming())){
            holder.tvIntro.setText("这家伙很懒，什么也没留下。");
        }else {
            holder.tvIntro.setText(user.getQianming());
        }

        String distance = getDistance(user.getDistance());
        // A null distance or time leaves the view's old text in place, so a recycled row could
        // keep a value from another user.
        if (distance != null){
            holder.tvDistance.setText(distance);
        }
        String aliveTime = DateUtil.getTime(user.getAlivetime());
        if (aliveTime != null){
            holder.tvTime.setText(aliveTime);
        }

        // Appending "" turns the age into a String, so setText shows the number rather than
        // treating the int as a resource id.
        holder.tvAge.setText(DateUtil.getAgeByBirthday(user.getBirthday())+"");

        String sex = user.getSex();
        // Only the string "0" counts as male; "1", any other value and null all get the female
        // icon and color.
        if ("0".equals(sex)){// 0:male 1:female
            holder.ivSex.setImageResource(R.drawable.icon_nearby_male);
            holder.rlSex.setBackgroundResource(R.color.color_nearby_male);
        }else {
            holder.ivSex.setImageResource(R.drawable.icon_nearby_female);
            holder.rlSex.setBackgroundResource(R.color.color_nearby_female);
        }
        return view;
    }

    /**
     * 距离换算
     */
    public String getDistance(double distance){
        String str;
        if(distance <= 1.0){
            BigDecimal bd = new BigDecimal(distance * 1000d);
            // Converting back through doubleValue drops trailing zeros, so two places can print as
            // one.
            double dis = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            str = dis+"m";
        }else if(distance < 10000d && distance > 1.0){
            BigDecimal bd = new BigDecimal(distance);
            double dis = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            str = dis+"km";
        }else {
            BigDecimal bd = new BigDecimal(distance / 10000d);
            double dis = bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            str = dis+"万km";
        }
        return str;
    }

    public List<Users> getNearbyLists(){
        return userLists;
    }

    class ViewHolder{
        public ImageView ivAvater;
        public TextView tvNickname;
        public TextView tvAge;
        public TextView tvVipLevel;
        public TextView tvIntro;
        public TextView tvDistance;
        public TextView tvTime;
        public ImageView ivSex;
        public RelativeLayout rlSex;
    }


    /**
     * Adds to the shared list without notifying, so the caller must call notifyDataSetChanged.
     */
    public void addAllNearDatas(List<Users> us) {
        this.userLists.addAll(us);
    }

    public void clear(){
        userLists.clear();
    }


}
