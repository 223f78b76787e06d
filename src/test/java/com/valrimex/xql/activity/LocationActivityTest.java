/*
 * Drives the location screen of a paired phone against a stub server. Its two users come from
 * couple.json, and the position tracks are generated here. setUp only loads data, so each test can
 * change users or tracks before open starts the server, sets this phone's GPS fix, optionally
 * records a payment and walks from launch to the location screen. The helpers read and act on that
 * screen and its map. The cases are a paying user with a partner, an unpaid user without location
 * permission, a hidden nearby partner with no tracks, and a phone with no partner.
 */
package com.valrimex.xql.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrimex.stub.server.StubServer;
import com.valrimex.xql.Phone;
import com.valrimex.xql.R;
import com.valrimex.xql.vo.PositionRecord;
import com.valrimex.xql.vo.Users;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location screen, reached from the main screen's discover tab. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    private static final String ME = "860000000000001", HER = "860000000000002";
    /**
     * Parses the record times, which track writes in this pattern.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private StubServer server;
    private Phone phone;
    private LocationActivity screen;
    private AMap map;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(new File("src/test/resources/location/couple.json"));
        // This phone gets 25 records and the partner 3, enough for a full own-track page of 20
        // plus 5 more.
        server.data.positions.put(ME, track(25));
        server.data.positions.put(HER, track(3));
    }

    @After
    public void tearDown() {
        server.stop();
        io.rong.imlib.RongIMClient.getInstance().disconnect();
    }

    /** Records a minute apart from 2024-05-01 08:00, the last one's address "null". */
    private static List<PositionRecord> track(int n) {
        List<PositionRecord> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each record sits 0.01 degree further north and east than the one before, and its
            // minute is 10 + i. For n = 25 the last record is minute 34, and minutes stay valid
            // only for n up to 50.
            list.add(GSON.fromJson("{lat:" + (39.8 + i * 0.01) + ",lng:" + (116.3 + i * 0.01) + ",address:'"
                    + (i == n - 1 ? "null" : "路" + i) + "',time:'2024-05-01 08:" + (10 + i) + ":00'}", PositionRecord.class));
        }
        return list;
    }

    /** This phone at 39.90,116.40, from the start screen to the location screen; the permissions it refuses. */
    private void open(boolean vip, String... refused) throws Exception {
        // The server starts here rather than in setUp, so a test's edits to its data are in place
        // before the app's first request.
        server.start(Phone.PORT);
        phone = new Phone(ME);
        // Refused permissions are set before launch, so the app sees them from its first check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(refused);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.90);
        here.setLongitude(116.40);
        // This fix is this phone's position in every test, and its distance to the partner's
        // stored point fills the title.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        if (vip) {
            // Only the paying case records a payment before launch. Unpaid tests record none, so
            // the partner features open the pay dialog.
            Phone.payLog(199, 1);
        }
        phone.launch();
        Activity main = phone.follow(15000);
        // Without a partner, the start can stop at the invitation screen, and skipping it leads on
        // to the main screen.
        if (main instanceof InvitationActivity) {
            main.findViewById(R.id.btn_invitation_skip).performClick();
            main = phone.follow(5000);
        }
        main.findViewById(R.id.btn_tab_discover).performClick();
        screen = (LocationActivity) phone.follow(5000);
        map = ((MapView) screen.findViewById(R.id.bmapView)).getMap();
    }

    private boolean markerAt(double lat, double lng) {
        for (Marker m : map.getMapScreenMarkers()) {
            // Matches within 1e-4 degree on each axis, about 11 m of latitude, so small rounding
            // in the map's positions does not fail the check.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-4 && Math.abs(m.getPosition().longitude - lng) < 1e-4) {
                return true;
            }
        }
        return false;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private boolean toasted(String text) {
        return phone.settle(5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void route(int button) {
        tap(R.id.btn_route);
        // The route choices live in a popup opened by the route button, so each choice is clicked
        // in the latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    private String row(int i) {
        Map<?, ?> item = (Map<?, ?>) list().getItem(i);
        // The time entry already carries the row number, so the first row reads 1: and two spaces
        // before the time. A stored address of "null" is shown as unknown.
        return item.get("time") + " " + item.get("address");
    }

    private ListAdapter list() {
        return ((ListView) screen.findViewById(R.id.fragment_listview)).getAdapter();
    }

    @Test
    public void myLocationPartnerRouteTracksAndInvisibility() throws Exception {
        open(true);
        // The title shows the distance from this phone's fix to the partner's stored point, here
        // in kilometres.
        assertEquals("当前相距1067.08km", ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        assertTrue(phone.settle(5000, () -> markerAt(39.90, 116.40)));
        LatLng target = map.getCameraPosition().target;
        assertEquals(39.90, target.latitude, 1e-4);
        assertEquals(116.40, target.longitude, 1e-4);

        tap(R.id.her_location_img);
        assertTrue(phone.settle(5000, () -> markerAt(31.23, 121.47)));
        assertEquals(121.47, map.getCameraPosition().target.longitude, 1e-4);

        route(R.id.btn_show_route);
        assertTrue(phone.settle(5000, () -> markerAt(39.90, 116.40) && markerAt(31.23, 121.47)));
        assertEquals(3, map.getMapScreenMarkers().size()); // the overlay's hidden step node, start and end
        route(R.id.btn_baidu_map);
        assertTrue(toasted("暂未安装百度地图"));
        route(R.id.btn_gaode_map);
        assertTrue(toasted("暂未安装高德地图"));
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Once a package with the name the screen checks for is installed, the same button starts
        // an activity instead of showing a toast. The started intent's data carries the scheme
        // asserted below.
        shadowOf(screen.getPackageManager()).installPackage(amap);
        route(R.id.btn_gaode_map);
        assertEquals("androidamap", shadowOf(screen).getNextStartedActivity().getData().getScheme());

        tap(R.id.btn_my_tracks);
        // The own-track list shows 20 of the 25 records, newest first, with one marker per listed
        // record. Row 0 is record 24 at minute 34 with the "null" address, and row 19 is record 5
        // at minute 15.
        assertTrue(phone.settle(5000, () -> list() != null && list().getCount() == 20));
        assertEquals(20, map.getMapScreenMarkers().size());
        assertEquals("1:  2024-05-01 08:34:00 未知", row(0));
        assertEquals("20:  2024-05-01 08:15:00 路5", row(19));
        // The more button adds the remaining 5 records, bringing both list and markers to 25.
        tap(R.id.my_track_more);
        assertTrue(phone.settle(5000, () -> list().getCount() == 25));
        assertEquals(25, map.getMapScreenMarkers().size());

        tap(R.id.btn_her_tracks);
        assertTrue(phone.settle(5000, () -> list().getCount() == 3));
        assertEquals(3, map.getMapScreenMarkers().size());
        // The partner's newest record is her third, at minute 12, and its "null" address again
        // shows as unknown.
        assertEquals("1:  2024-05-01 08:12:00 未知", row(0));

        tap(R.id.my_location_status);
        assertTrue(toasted("开启隐身成功"));
        // Invisibility toggles the online flag of the first user record on the server: switching
        // it on sets 0, and switching it off sets 1 again.
        assertEquals(0L, (long) server.data.users.get(0).getOnline());
        tap(R.id.my_location_status);
        assertTrue(toasted("关闭隐身成功"));
        assertEquals(1L, (long) server.data.users.get(0).getOnline());
    }

    @Test
    public void unpaidPartnerPartsOpenThePayDialogAndRefusedLocationKeepsTracks() throws Exception {
        open(false, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The screen's permission callback is called directly with request code 2 and a denial,
        // and it must answer with the location-failure toast.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("定位失败，请打开权限!", ShadowToast.getTextOfLatestToast());
        for (int button : new int[]{R.id.her_location_img, R.id.btn_route, R.id.btn_her_tracks}) {
            tap(button);
            AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(pay.isShowing());
            assertEquals("开通VIP会员使用-请按您的需要选择购买", shadowOf(pay).getTitle().toString());
            // Each dialog is dismissed, so the next button's check reads a dialog that button
            // opened.
            pay.dismiss();
        }
        tap(R.id.btn_my_tracks);
        // Own tracks still load without payment and without the location permission.
        assertTrue(phone.settle(5000, () -> list() != null && list().getCount() == 20));
    }

    @Test
    public void hiddenNearPartnerWithoutTracks() throws Exception {
        // The partner is replaced by a record 0.003 degree north of this phone with online 0, and
        // her track is removed. 0.003 degree of latitude is about 333.6 m, which the title shows
        // in metres.
        server.data.users.set(1, GSON.fromJson("{imei:" + HER + ",sex:'1',lat:39.903,lng:116.4,online:0,friendImei:" + ME + "}", Users.class));
        server.data.positions.remove(HER);
        open(true);
        assertEquals("当前相距333.58m", ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        tap(R.id.her_location_img);
        assertTrue(toasted("对方已隐身"));
        tap(R.id.btn_her_tracks);
        assertTrue(toasted("当前没有轨迹"));
    }

    @Test
    public void withoutPartnerAskToBind() throws Exception {
        for (Users u : server.data.users) {
            u.setFriendImei(null);
        }
        // a phone that has started before: the start screen leads to the invitation screen, skipped to the main screen
        RuntimeEnvironment.getApplication().getSharedPreferences("xql", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        open(true);
        assertEquals("请绑定！", ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        tap(R.id.btn_route);
        assertTrue(toasted("此功能需要先绑定好友！"));
        // Both buttons show the same text, so the reset ensures the second wait passes only on a
        // toast from the her-tracks button.
        ShadowToast.reset();
        tap(R.id.btn_her_tracks);
        assertTrue(toasted("此功能需要先绑定好友！"));
    }
}
