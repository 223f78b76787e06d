/*
 * Static gateway to the backend and the object store. init must run first: it stores the server
 * URL and builds the OSS client that every upload and delete uses. Each API method goes through
 * call and post, which send a blocking form POST and decode the JSON reply with the shared Gson
 * into the requested type. callInt and callList fix the fallback at -1 or a new empty list. Album
 * uploads push each file to the store and then register the batch through the savephoto API.
 */
package com.valrimex.xql.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Dongtai;
import com.valrimex.xql.vo.FilterOptionVo;
import com.valrimex.xql.vo.Image;
import com.valrimex.xql.vo.MemorialDay;
import com.valrimex.xql.vo.PositionRecord;
import com.valrimex.xql.vo.ProdVo;
import com.valrimex.xql.vo.ShopVo;
import com.valrimex.xql.vo.Token;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.UsersPhoto;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 后台接口: 每个方法向 server_url + "api/方法名" 提交表单, 服务器以JSON返回结果;
 * 网络或服务器出错时, 列表返回空列表, 整数返回-1, 对象返回null.
 * 图片通过OSS上传到同一服务器的对象存储, 对象的地址为 server_url + 对象名.
 */
public class DataService {

    private static final String BUCKET = "xqlbucket";
    /**
     * The same date pattern is used for decoding replies and for encoding objects sent in the json
     * parameter.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Calls run synchronously on the caller's thread, so API methods must not be used on the main
     * thread.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Both are set only by init.
     */
    private static String serverUrl;
    private static OSS oss;

    public interface IUpPhotoProgressCallback {
        void onProgress(long currentSize, long totalSize);
    }

    public interface IUpPhotoCallback {
        void onSuccess(PutObjectRequest request, PutObjectResult result);

        void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException);
    }

    public static void init(Context context, String url) {
        serverUrl = url;
        ClientConfiguration conf = new ClientConfiguration();
        conf.setHttpDnsEnable(false);
        // The OSS endpoint drops one trailing slash, while serverUrl keeps it so that serverUrl +
        // path and serverUrl + object key form full addresses.
        String endpoint = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        oss = new OSSClient(context.getApplicationContext(), endpoint,
                new OSSPlainTextAKSKCredentialProvider("xql", "xql"), conf);
    }

    private static <T> T call(String method, Type type, T failed, String... params) {
        // For example, invite posts to serverUrl + api/invite.
        return post("api/" + method, type, failed, params);
    }

    /**
     * 向 server_url + path 提交表单(支付后台也用它), 出错时返回failed
     *
     * @param params 参数名和参数值交替排列, 值为null的参数不提交
     */
    public static <T> T post(String path, Type type, T failed, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        // Pairs are read two at a time and a trailing unpaired name is ignored: (a, 1, b, null, c)
        // submits only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.add(params[i], params[i + 1]);
            }
        }
        Request request = new Request.Builder().url(serverUrl + path).post(form.build()).build();
        try {
            Response response = client.newCall(request).execute();
            // The inner finally closes the response on every exit, including when reading or
            // parsing the body throws.
            try {
                if (!response.isSuccessful()) {
                    return failed;
                }
                T result = gson.fromJson(response.body().string(), type);
                // Gson returns null for an empty or literal null body, which also becomes the
                // fallback.
                return result == null ? failed : result;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Network and parse errors alike are logged and turned into the fallback.
            Log.e("DataService", path + " failed", e);
            return failed;
        }
    }

    private static int callInt(String method, String... params) {
        // Failure yields -1; any other value is the parsed integer, whose meaning each API
        // defines.
        return call(method, Integer.class, -1, params);
    }

    private static <T> List<T> callList(String method, TypeToken<List<T>> type, String... params) {
        // A new list per call, so callers may modify a failure result without affecting other
        // calls.
        return call(method, type.getType(), new ArrayList<T>(), params);
    }

    /**
     * 激活: 第一次访问时服务器创建用户(含6位邀请码), 以后返回该用户
     */
    public static Users active(String imei, String imsi) {
        return call("active", Users.class, null, "imei", imei, "imsi", imsi);
    }

    /**
     * 用户信息, distance为与对方的距离(公里)
     */
    public static Users getUsers(String imei) {
        return call("getUsers", Users.class, null, "imei", imei);
    }

    public static int saveuser(String imei, Users user) {
        // The whole user object travels as one JSON string in the json field.
        return callInt("saveuser", "imei", imei, "json", gson.toJson(user));
    }

    /**
     * 头像已上传到 head/imei.jpg
     */
    public static int upHeadSuccess(String imei) {
        return callInt("upHeadSuccess", "imei", imei);
    }

    public static Token gettoken(String imei, String name, String avatar) {
        return call("gettoken", Token.class, null, "imei", imei, "name", name, "avatar", avatar);
    }

    /**
     * 用邀请码配对, 0为成功
     */
    public static int invite(String imei, String code) {
        return callInt("invite", "imei", imei, "code", code);
    }

    public static int clearrelation(String imei) {
        return callInt("clearrelation", "imei", imei);
    }

    /**
     * @param online 1可见, 0隐身
     */
    public static int changeonline(String imei, Long online) {
        // A null online becomes the text null here and is still submitted, because only null
        // values are skipped.
        return callInt("changeonline", "imei", imei, "online", String.valueOf(online));
    }

    /**
     * 附近的人, 按与(lat, lng)的距离排序, page从1开始
     */
    public static List<Users> listnear(String imei, FilterOptionVo filter, Double lat, Double lng, int page, int size) {
        // str keeps null filter fields and coordinates as null, so they are left out of the form
        // instead of being sent as text.
        return callList("listnear", new TypeToken<List<Users>>() {
                }, "imei", imei, "sex", str(filter.getSex()), "time", str(filter.getTime()),
                "lat", str(lat), "lng", str(lng), "page", "" + page, "size", "" + size);
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 位置记录, 最新的在前
     */
    public static List<PositionRecord> getpositionlist(String imei, int page, int size) {
        return callList("getpositionlist", new TypeToken<List<PositionRecord>>() {
        }, "imei", imei, "page", "" + page, "size", "" + size);
    }

    /**
     * 两人的闹钟
     */
    public static List<Clock> getMyClock(String imei, int page, int size) {
        return callList("getMyClock", new TypeToken<List<Clock>>() {
        }, "imei", imei, "page", "" + page, "size", "" + size);
    }

    /**
     * 新增闹钟(返回新id)或修改带id的闹钟(返回其id), 失败返回-1
     */
    public static Long saveClock(String imei, Clock clock) {
        // A failed save yields -1 rather than null.
        return call("saveClock", Long.class, -1L, "imei", imei, "json", gson.toJson(clock));
    }

    public static int deleteClock(String imei, String id) {
        return callInt("deleteClock", "imei", imei, "id", id);
    }

    /**
     * 两人的纪念日
     */
    public static List<MemorialDay> getMyMemorialDay(String imei, int page, int size) {
        return callList("getMyMemorialDay", new TypeToken<List<MemorialDay>>() {
        }, "imei", imei, "page", "" + page, "size", "" + size);
    }

    public static Long saveMemorialDay(String imei, MemorialDay day) {
        return call("saveMemorialDay", Long.class, -1L, "imei", imei, "json", gson.toJson(day));
    }

    public static int deleteMemorialDay(String imei, String id) {
        return callInt("deleteMemorialDay", "imei", imei, "id", id);
    }

    /**
     * 两人的相册, 最新的在前
     */
    public static List<UsersPhoto> getMyPhotos(String imei, int page, int size) {
        List<UsersPhoto> photos = callList("getMyPhotos", new TypeToken<List<UsersPhoto>>() {
        }, "imei", imei, "page", "" + page, "size", "" + size);
        // On failure photos is the empty fallback, so the loop does nothing and the empty list is
        // returned.
        for (UsersPhoto photo : photos) {
            // Each photo gains two lists in the same order: 200 px wide thumbnail entries and an
            // array of full-size URLs; getImages must not be null.
            List<Image> resized = new ArrayList<Image>();
            String[] urls = new String[photo.getImages().size()];
            for (int i = 0; i < urls.length; i++) {
                Image image = photo.getImages().get(i);
                Image small = new Image();
                small.setUrl(getResizeUrl(image.getUrl(), 200));
                // Width and height come from the original, so each thumbnail entry keeps the real
                // aspect ratio.
                small.setWidth(image.getWidth());
                small.setHeight(image.getHeight());
                resized.add(small);
                urls[i] = image.getUrl();
            }
            photo.setImagesResize(resized);
            photo.setPhotosUrl(urls);
        }
        return photos;
    }

    public static int deletePhoto(String imei, String id) {
        return callInt("deletePhoto", "imei", imei, "id", id);
    }

    /**
     * 点赞
     */
    public static int zan(String imei, String id) {
        return callInt("zan", "imei", imei, "id", id);
    }

    public static int comment(String imei, String id, String content) {
        return callInt("comment", "imei", imei, "id", id, "content", content);
    }

    /**
     * 两人id大于lastId的动态, 最新的在前
     */
    public static List<Dongtai> getDongtai(String imei, Long lastId) {
        // A null lastId leaves the id parameter out.
        return callList("getDongtai", new TypeToken<List<Dongtai>>() {
        }, "imei", imei, "id", str(lastId));
    }

    public static List<ShopVo> getShopList(String imei, int page, int size) {
        return callList("getShopList", new TypeToken<List<ShopVo>>() {
        }, "imei", imei, "page", "" + page, "size", "" + size);
    }

    public static List<ProdVo> getProdList(String imei, String shopId, int page, int size) {
        return callList("getProdList", new TypeToken<List<ProdVo>>() {
        }, "imei", imei, "id", shopId, "page", "" + page, "size", "" + size);
    }

    /**
     * 意见反馈, 失败返回-1
     */
    public static int fankui(String imei, String content) {
        return callInt("fankui", "imei", imei, "content", content);
    }

    /**
     * 限定宽度的缩略图地址(OSS图片处理参数)
     */
    public static String getResizeUrl(String url, int width) {
        // Width 200 appends ?x-oss-process=image/resize,w_200; a null url stays null.
        return url == null ? null : url + "?x-oss-process=image/resize,w_" + width;
    }

    /**
     * 上传头像到 head/imei.jpg
     */
    public static void upphotoAliyun(Context context, String imei, File file,
                                     OSSProgressCallback<PutObjectRequest> progressCallback,
                                     OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        // The key depends only on imei, so each upload overwrites the previous head image; the
        // outcome arrives later through completedCallback.
        PutObjectRequest put = new PutObjectRequest(BUCKET, "head/" + imei + ".jpg", file.getPath());
        put.setProgressCallback(progressCallback);
        oss.asyncPutObject(put, completedCallback);
    }

    /**
     * 在后台线程依次上传相册图片(进度为所有文件的合计), 然后把这条相册动态连同每张图片的宽高保存到服务器
     */
    public static void upXiangche(Context context, final String imei, final String content, final File[] files,
                                  final IUpPhotoProgressCallback progressCallback, final IUpPhotoCallback callback) {
        // A separate thread is needed because putObject and the savephoto call both block; every
        // callback therefore runs on this thread.
        new Thread() {
            @Override
            public void run() {
                long total = 0;
                for (File file : files) {
                    total += file.length();
                }
                // Summing all sizes first lets each progress report cover the whole batch.
                final long totalSize = total;
                // One timestamp per batch gives keys like album/imei/<millis>_0.jpg, _1.jpg,
                // separating batches by upload time.
                String folder = "album/" + imei + "/" + System.currentTimeMillis() + "_";
                List<Image> images = new ArrayList<Image>();
                PutObjectRequest put = null;
                PutObjectResult result = null;
                long done = 0;
                try {
                    for (int i = 0; i < files.length; i++) {
                        // before counts the bytes of files already finished: with files of 100 and
                        // 300 bytes, 150 bytes into the second reports 250 of 400.
                        final long before = done;
                        put = new PutObjectRequest(BUCKET, folder + i + ".jpg", files[i].getPath());
                        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                            @Override
                            public void onProgress(PutObjectRequest request, long currentSize, long size) {
                                progressCallback.onProgress(before + currentSize, totalSize);
                            }
                        });
                        // A failed upload throws, skipping the remaining files and the savephoto
                        // call.
                        result = oss.putObject(put);
                        // After each file the full running sum is reported, so the count reaches
                        // totalSize exactly after the last file.
                        done += files[i].length();
                        progressCallback.onProgress(done, totalSize);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the header is read for the size, without allocating pixels; an
                        // undecodable file leaves width and height at -1.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(files[i].getPath(), options);
                        Image image = new Image();
                        // serverUrl + object key is the same form that deleteAliyun strips back to
                        // a key.
                        image.setUrl(serverUrl + put.getObjectKey());
                        image.setWidth(options.outWidth);
                        image.setHeight(options.outHeight);
                        images.add(image);
                    }
                    // Only 0 counts as success; any other reply, including the -1 failure
                    // fallback, is reported as a ClientException.
                    if (callInt("savephoto", "imei", imei, "beizhu", content, "json", gson.toJson(images)) == 0) {
                        // With an empty files array, put and result are still null here.
                        callback.onSuccess(put, result);
                    } else {
                        callback.onFailure(put, new ClientException("相册保存失败"), null);
                    }
                } catch (ClientException e) {
                    callback.onFailure(put, e, null);
                } catch (ServiceException e) {
                    callback.onFailure(put, null, e);
                }
            }
        }.start();
    }

    /**
     * 删除对象存储中的对象(对象名, 或以server_url开头的对象地址)
     */
    public static void deleteAliyun(Context context, String objectKey) {
        // Addresses starting with serverUrl are cut back to the object key; anything else is used
        // as the key directly.
        String key = objectKey.startsWith(serverUrl) ? objectKey.substring(serverUrl.length()) : objectKey;
        try {
            // Runs synchronously; errors are only logged and nothing is returned to the caller.
            oss.deleteObject(new DeleteObjectRequest(BUCKET, key));
        } catch (Exception e) {
            Log.e("DataService", "deleteAliyun " + key, e);
        }
    }
}
