package com.valrimex.stub.server;

import com.valrimex.xql.vo.Clock;
import com.valrimex.xql.vo.Dongtai;
import com.valrimex.xql.vo.MemorialDay;
import com.valrimex.xql.vo.PositionRecord;
import com.valrimex.xql.vo.ProdVo;
import com.valrimex.xql.vo.ShopVo;
import com.valrimex.xql.vo.Users;
import com.valrimex.xql.vo.UsersPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub backend's in-memory store, read from the seed JSON (dates as "yyyy-MM-dd HH:mm:ss"; a
 * missing key is empty). Users are keyed by "imei"; a pair has each one's imei in the other's
 * "friendImei" and the pair date in "time". Seeded ids should be below 1000 (new ones count from 1000);
 * a photo's "users" needs only the author's "imei".
 */
public class StubData {
    public List<Users> users = new ArrayList<>();
    /** Live weather: city, weather, temperature, windDirection, windPower, humidity, reportTime. */
    public List<Map<String, String>> weather = new ArrayList<>();
    public List<ShopVo> shops = new ArrayList<>();
    /** Shop id -> its products. */
    public Map<String, List<ProdVo>> products = new HashMap<>();
    /** Imei -> its position records. */
    public Map<String, List<PositionRecord>> positions = new HashMap<>();
    public List<Clock> clocks = new ArrayList<>();
    public List<MemorialDay> memorialDays = new ArrayList<>();
    public List<UsersPhoto> photos = new ArrayList<>();
    public List<Dongtai> dongtai = new ArrayList<>();
    /** IM token -> imei. */
    public Map<String, String> tokens = new HashMap<>();
    /** "imei:text" of each feedback. */
    public List<String> feedback = new ArrayList<>();
    /** Orders made (never paid) and pay notifications. */
    public List<Map<String, String>> orders = new ArrayList<>();
    /** Pay method the pay backend's config names: zj (Alipay), wx (WeChat), ... */
    public String paytype = "zj";
}
