/*
 * Feeds an album list in which each UsersPhoto row shows the author's avatar and name, the upload
 * time, the caption, no image, one image or an image grid, plus the likes and comments. The
 * comment button of a row records its index in pos, measures the row's height into viewHeight, and
 * shows the shared popup. The popup calls back onItemClick, which either likes that row or opens
 * the comment bar passed in from outside. Every network call runs in an AsyncTask and changes the
 * list locally only when the server returns 0, then calls notifyDataSetChanged. The imei from
 * SetImei marks the current user: it decides which rows offer delete and is sent with every
 * request.
 */
package com.valrimex.xql.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valrimex.xql.MyApplication;
import com.valrimex.xql.R;
import com.valrimex.xql.activity.ImageShower;
import com.valrimex.xql.activity.PersonalDataActivity;
import com.valrimex.xql.activity.PhotoViewActivity;
import com.valrimex.xql.util.ActionItem;
import com.valrimex.xql.util.AlbumPopupWindow;
import com.valrimex.xql.util.CommonUtils;
import com.valrimex.xql.util.DataService;
import com.valrimex.xql.util.ScreenTools;
import com.valrimex.xql.util.StringUtil;
import com.valrimex.xql.view.CustomImageView;
import com.valrimex.xql.view.NineGridlayout;
import com.valrimex.xql.view.XListView;
import com.valrimex.xql.vo.Comment;
import com.valrimex.xql.vo.Image;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.UsersPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the popup's item listener, so onItemClick is reached through the popup created in
 * getView.
 */
public class MyListViewAdapter extends BaseAdapter implements AlbumPopupWindow.OnItemClickListener{
    private Context context;
    private List<UsersPhoto> list = null;
    private String imei;
    /**
     * Holds whichever holder was bound last, because getView reassigns it on every call, including
     * the measuring call made from the comment button.
     */
    private ViewHolder viewHolder = null;
    private XListView listView;
    private AlbumPopupWindow popupWindow;
    /**
     * Index of the row whose comment button was pressed last; the resize listener and onItemClick
     * read it.
     */
    private int pos;
    private LinearLayout commlin;
    private EditText commedit;
    private ImageView comment_send;
    private View inputLayout;
    /**
     * Natural height of that row, measured just before the popup shows.
     */
    private int viewHeight;

    /**
     * The context must be an Activity, because it is cast to one to look up emo_linear.
     */
    public MyListViewAdapter(Context context, XListView listView, LinearLayout commlin, EditText commedit, ImageView comment_send){
        this.context = context;
        this.listView = listView;
        this.commlin = commlin;
        this.commedit = commedit;
        this.comment_send = comment_send;
        this.list = new ArrayList<UsersPhoto>();
        this.inputLayout = ((Activity) context).findViewById(R.id.emo_linear);
        // When the list changes size, for example when the soft keyboard opens, it scrolls so that
        // the chosen row ends near the bottom edge. Worked example: with a bottom of 1200, a
        // viewHeight of 300 and one header, row pos+1 is placed with its top at 1200-300+1=901.
        this.listView.setSizeChangeListener(new XListView.OnReSizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                listView.setSelectionFromTop(pos + 1, listView.getBottom() - viewHeight + listView.getHeaderViewsCount());
            }
        });
    }

    /**
     * Replaces the backing list reference without calling notifyDataSetChanged, so the caller has
     * to refresh the view.
     */
    public void SetList(List<UsersPhoto> list){
        this.list = list;
    }

    public void  SetImei(String imei){
        this.imei = imei;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The grid uses the resized images, while the single-image view and the full-screen viewer
        // use the originals.
        final List<Image> itemList = list.get(position).getImagesResize();
        final List<Image> itemResList = list.get(position).getImages();
        // 重用convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.album_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.ivMore = (NineGridlayout) convertView.findViewById(R.id.iv_ngrid_layout);
            viewHolder.ivOne = (CustomImageView)convertView.findViewById(R.id.iv_oneimage);
            viewHolder.user_hear_img = (ImageView) convertView.findViewById(R.id.user_hear_img);
            viewHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.upload_time = (TextView) convertView.findViewById(R.id.upload_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.content);
            viewHolder.delete = (TextView) convertView.findViewById(R.id.delete);
            viewHolder.comment_pressed = (ImageView) convertView.findViewById(R.id.comment_pressed);
            viewHolder.zan = (TextView) convertView.findViewById(R.id.zan);
            viewHolder.digCommentBody = (LinearLayout)convertView.findViewById(R.id.digCommentBody);
            viewHolder.commentList = (TextView) convertView.findViewById(R.id.commentList);
            viewHolder.lin_dig = convertView.findViewById(R.id.lin_dig);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (itemList.isEmpty() || itemList.isEmpty()){
            viewHolder.ivMore.setVisibility(View.GONE);
            viewHolder.ivOne.setVisibility(View.GONE);
        }else if (itemList.size() == 1){
            viewHolder.ivMore.setVisibility(View.GONE);
            viewHolder.ivOne.setVisibility(View.VISIBLE);
            handlerOneImage(viewHolder,  itemResList.get(0));
        }else {
            viewHolder.ivMore.setVisibility(View.VISIBLE);
            viewHolder.ivOne.setVisibility(View.GONE);
            // Tapping a grid cell opens the viewer with the tapped index, the count, and every
            // original URL joined with ';'. For URLs a, b and c the string is "a;b;c;", which
            // keeps the trailing separator.
            viewHolder.ivMore.setImagesData(itemList, context);
            viewHolder.ivMore.setOnImageSelectedListener(new NineGridlayout.ImageSelectedListener() {
                @Override
                public void onSelected(Context context,int pos, CustomImageView iv, int count) {
                    Intent intent = new Intent(context, PhotoViewActivity.class);
                    intent.putExtra("photo_pos", pos);
                    intent.putExtra("count", count);
                    String urlStr = "";
                    for(Image i : itemResList){
                        urlStr = urlStr + i.getUrl() + ";";
                    }
                    intent.putExtra("photo_url", urlStr);
                    context.startActivity(intent);
                }

            });
        }
        viewHolder.user_name.setText(list.get(position).getUsers().getName());
        viewHolder.upload_time.setText(list.get(position).getTime());
        String content = list.get(position).getBeizhu();
        // Only a null caption hides the text; an empty string leaves the view visible and blank.
        if (content == null){
            viewHolder.content.setVisibility(View.GONE);
        }else {
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.content.setText(content);
        }
        // The delete action appears only on rows whose author imei equals the current imei. A null
        // current imei therefore hides it everywhere.
        if (list.get(position).getUsers().getImei().equals(imei)){
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog(position);
                }
            });
        }else {
            viewHolder.delete.setVisibility(View.GONE);
        }

        // The avatar is requested at resize value 80, and Glide caches every form of it on disk;
        // tapping it opens the full-size original URL.
        String resizeUrl = DataService.getResizeUrl(list.get(position).getUsers().getAvatar(), 80);
        Glide.with(context).load(resizeUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.user_hear_img);
        viewHolder.user_hear_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageShower.class);
                intent.putExtra("url", list.get(position).getUsers().getAvatar());
                context.startActivity(intent);
            }
        });
        //点击昵称跳转到详情页面
        viewHolder.user_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Users users = list.get(position).getUsers();
                getNewUsers(users.getImei());
            }
        });

        // A new popup is created on each bind, and the field keeps the latest one. The click
        // listener reads the field when clicked, so every row shows whichever popup was created
        // most recently.
        popupWindow = new AlbumPopupWindow(context);
        popupWindow.setmItemClickListener(this);
        popupWindow.update();
        //设置点赞评论监听事件
        viewHolder.comment_pressed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos = position;
                // This inflates a fresh, unrecycled copy of the row only to measure it.
                // measure(0,0) passes UNSPECIFIED specs, so the height is the row's natural
                // content height. As a side effect, the call also resets the viewHolder and
                // popupWindow fields.
                View listItem = getView(position,null,listView);
                listItem.measure(0,0);
                viewHeight = listItem.getMeasuredHeight();
                popupWindow.setAnimationStyle(R.style.cricleBottomAnimation);
                popupWindow.show(v);
            }
        });

        //评论布局
        String commenttotal = "";
        List<Comment> commentList = list.get(position).getCommentList();
        if (commentList.size() > 0) {
            // The loop runs from the end of the list to the start, so index 0 is printed last.
            // Local sends insert at index 0, so a new comment appears at the bottom. For [C,A,B]
            // the text is "B:..\nA:..\nC:..\n". Entries with empty text are skipped, and each line
            // ends in a newline.
            for (int i = commentList.size() - 1; i >= 0; i--) {
                String comment_name = commentList.get(i).getUsersName();
                String comment_content = commentList.get(i).getComment();
                if (!StringUtil.isEmpty(comment_content)) {
                    String comment = comment_name + ":" + comment_content + "\n";
                    commenttotal = commenttotal + comment;
                }
            }
            viewHolder.commentList.setText(commenttotal);
            viewHolder.commentList.setVisibility(View.VISIBLE);
        }else {
            viewHolder.commentList.setVisibility(View.GONE);
            viewHolder.commentList.setText("");
        }
        //点赞布局
        String zan_name = list.get(position).getZan();
        if (!StringUtil.isEmpty(zan_name)) {
            viewHolder.zan.setVisibility(View.VISIBLE);
            viewHolder.zan.setText(zan_name);
        }else {
            viewHolder.zan.setVisibility(View.GONE);
            viewHolder.zan.setText("");
        }
        // The likes-and-comments block is hidden only when both parts are empty, while lin_dig is
        // shown only when both parts are present.
        if (StringUtil.isEmpty(zan_name) && commentList.size() <= 0) {
            viewHolder.digCommentBody.setVisibility(View.GONE);
        }else {
            viewHolder.digCommentBody.setVisibility(View.VISIBLE);
        }
        if (!StringUtil.isEmpty(zan_name) && commentList.size() > 0) {
            viewHolder.lin_dig.setVisibility(View.VISIBLE);
        }else {
            viewHolder.lin_dig.setVisibility(View.GONE);
        }
        return convertView;
    }
    /**
     * Fetches the user again by imei off the UI thread, then opens the profile with the returned
     * Users object and isAlbumToModify set to true. A null result opens nothing.
     */
    private void getNewUsers(final String imei){
        AsyncTask<Void,Void,Users> userTask = new AsyncTask<Void, Void, Users>() {
            @Override
            protected Users doInBackground(Void... params) {
                return DataService.getUsers(imei);
            }

            @Override
            protected void onPostExecute(Users users) {
                super.onPostExecute(users);
                if (users != null){
                    Intent avatarIntent = new Intent(context,PersonalDataActivity.class);
                    avatarIntent.putExtra("user",users);
                    avatarIntent.putExtra("isAlbumToModify", true);
                    context.startActivity(avatarIntent);
                }
            }
        };
        userTask.execute();
    }

    /**
     * On confirm, each stored image object is deleted remotely, then the photo record; the row is
     * removed locally only when the server answers 0.
     */
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.xlistview_error);
        builder.setMessage("确认删除吗？");
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AsyncTask<Void,Void,Integer> task = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // The photo is read from the list on the background thread at the position
                        // captured when the dialog opened.
                        String[] pUrls = list.get(position).getPhotosUrl();
                        if (pUrls != null) {
                            for (String s : pUrls) {
                                // Each object key is the URL with a fixed prefix removed, and a
                                // URL without that prefix is passed on unchanged. The results of
                                // these per-object deletes are ignored; only the return value of
                                // deletePhoto decides the outcome.
                                String objectKey = s.replace("http://photos.oss.example/", "");
                                DataService.deleteAliyun(context, objectKey);
                            }
                        }
                        return DataService.deletePhoto(imei,""+list.get(position).getId());
                    }
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        // Runs on the UI thread after both remote steps return; position is the
                        // one captured when the dialog opened. Zero means success.
                        if (result == 0){
                            list.remove(position);
                            notifyDataSetChanged();
                            Toast.makeText(context,"删除成功",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context,"删除失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                task.execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Caches the child views of one row; it is stored with setTag so that recycled views skip the
     * findViewById lookups.
     */
    static class ViewHolder{
        public NineGridlayout ivMore;
        public CustomImageView ivOne;
        public ImageView user_hear_img;
        public TextView user_name;
        public TextView upload_time;
        public TextView content;
        public TextView delete;
        public ImageView comment_pressed;
        public TextView zan;
        private LinearLayout digCommentBody;
        public TextView commentList;

        private View lin_dig;
    }


    /**
     * Sizes the single image so that its long side fits the text column, which is the screen width
     * minus 80dp. Worked example: on a 1080px screen at density 3, the column is 840. A 600x900
     * portrait image gives imageHeight dip2px(840)=2520, which is more than 840, so the height
     * becomes 840 and the width becomes 600*840/900=560. If no cap applies, the sizes stay
     * dip2px(width-50) and dip2px(height-60).
     */
    private void handlerOneImage(ViewHolder viewHolder, final Image image){
        ScreenTools screentools = ScreenTools.instance(context);
        int totalWidth = screentools.getScreenWidth() - screentools.dip2px(80);
        int imageWidth = screentools.dip2px(image.getWidth()-50);
        int imageHeight = screentools.dip2px(image.getHeight()-60);
        // Square and portrait images are capped by height, and landscape images by width. The
        // other side is scaled from the raw pixel ratio, not the dp values.
        if (image.getWidth()<=image.getHeight()) {
            if (imageHeight > totalWidth) {
                imageHeight = totalWidth;
                imageWidth = (image.getWidth() * imageHeight) / image.getHeight();
            }
        }else {
            if (imageWidth > totalWidth) {
                imageWidth = totalWidth;
                imageHeight = (image.getHeight() * imageWidth) / image.getWidth();
            }
        }

        ViewGroup.LayoutParams layoutparams = viewHolder.ivOne.getLayoutParams();
        layoutparams.height = imageHeight;
        layoutparams.width = imageWidth;
        viewHolder.ivOne.setLayoutParams(layoutparams);
        viewHolder.ivOne.setClickable(true);
        viewHolder.ivOne.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail loads at resize value 200. A tap opens the viewer with only the original
        // URL and a count of 1.
        String url = DataService.getResizeUrl(image.getUrl(), 200);
        viewHolder.ivOne.setImageUrl(url);

        viewHolder.ivOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                intent.putExtra("photo_url",image.getUrl());
                intent.putExtra("count",1);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onItemClick(ActionItem item, int position) {
        // Popup item 0 is the like action and item 1 is the comment action; any other index is
        // ignored.
        switch (position){
            case 0:
                // The like keeps its row, since another row's popup may set pos before the answer.
                final int zanPos = pos;
                AsyncTask<Void,Void,Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        return DataService.zan(imei,""+list.get(zanPos).getId());
                    }

                    @Override
                    protected void onPostExecute(Integer zan) {
                        super.onPostExecute(zan);
                        // On success the current user's name is added to the local string with
                        // ';', so "Ann" becomes "Ann;Bo". On failure the string is left as it was.
                        if (zan == 0){
                            String name = MyApplication.getApp().getUsers().getName();
                            String getzan = list.get(zanPos).getZan();
                            if (!StringUtil.isEmpty(getzan)) {
                                list.get(zanPos).setZan(getzan + ";" + name);
                            }else {
                                list.get(zanPos).setZan(name);
                            }
                            notifyDataSetChanged();
                        }else {
                            Toast.makeText(context,"点赞失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                asyncTask.execute();
                // The popup closes as soon as the request starts; it does not wait for the answer.
                popupWindow.dismiss();
                break;
            case 1:
                // Opens the outer comment bar, focuses the input and raises the keyboard.
                commlin.setVisibility(View.VISIBLE);
                commedit.requestFocus();
                CommonUtils.showSoftInput(commedit.getContext(), commedit);
                // Send listener is replaced on each open; it keeps the row the bar was opened for,
                // since another row's popup may set pos before the send.
                final int commentPos = pos;
                comment_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String content = commedit.getText().toString().trim();
                        // The text is trimmed first, so a comment of only whitespace gets the
                        // empty-comment toast and no request is sent.
                        if (StringUtil.isEmpty(content)){
                            Toast.makeText(context,"评论内容不能为空",Toast.LENGTH_SHORT).show();
                        }else {
                            AsyncTask<Void,Void,Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
                                @Override
                                protected Integer doInBackground(Void... params) {
                                    return DataService.comment(imei,""+list.get(commentPos).getId(),content);
                                }

                                @Override
                                protected void onPostExecute(Integer comment) {
                                    super.onPostExecute(comment);
                                    // On success the bar and keyboard are hidden, and the new
                                    // comment is inserted at index 0 of the row's comment list.
                                    if (comment == 0){
                                        commlin.setVisibility(View.GONE);
                                        CommonUtils.hideSoftInput(commedit.getContext(), commedit);
                                        String name = MyApplication.getApp().getUsers().getName();
                                        List<Comment> commentList = list.get(commentPos).getCommentList();
                                        Comment c = new Comment();
                                        c.setUsersName(name);
                                        c.setComment(content);
                                        commentList.add(0,c);
                                        notifyDataSetChanged();
                                    }else {
                                        Toast.makeText(context,"评论失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            asyncTask.execute();
                        }
                    }
                });
                // Clears the input each time the bar opens, not after a send; text left from an
                // earlier send is removed on the next open.
                commedit.setText("");
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }
}
