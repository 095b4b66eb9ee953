/*
 * Uploads a record of two pictures for the self member through the upload screen, then follows it
 * into its detail screen, image pager, image removal and edit. It checks backend through the
 * medical API and plain HTTP. The self member is the family entry with isregbyself=1. It borrows
 * start, picture, openUpload, pick, showing, fragment and lastToast from the other screen tests,
 * and its own package-visible upload, records and get helpers serve the same purpose.
 */
package com.dalrolor;

import static com.dalrolor.RecordUploadTest.openUpload;
import static com.dalrolor.RecordUploadTest.pick;
import static com.dalrolor.RecordUploadTest.picture;
import static com.dalrolor.ReportDetailTest.showing;
import static com.dalrolor.ReportObtainTest.fragment;
import static com.dalrolor.ReportObtainTest.lastToast;
import static com.dalrolor.ReportObtainTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.activity.records.AutoPickActivity;
import com.dalrolor.ui.activity.records.ImageDetailFragment;
import com.dalrolor.ui.activity.records.ImagePagerActivity;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.dalrolor.ui.activity.records.UpLoadMedicaRecordActivity;
import com.dalrolor.ui.activity.user.ChoosePatientActivity;
import com.dalrolor.ui.activity.user.ChooseReportTypeActivity;
import com.dalrolor.ui.activity.user.MedicalInfoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/** An uploaded record's details: its images shown full screen, one removed, the record edited. */
public class RecordDetailTest extends ScreenTest {

    @Test
    public void aRecordShowsItsImagesLosesOneAndIsEdited() throws Exception {
        // start gives the signed-in main screen; both pictures must exist before upload picks
        // them.
        MainActivity main = start(this);
        picture("a.jpg");
        picture("b.jpg");
        MedicalActivity records = upload(main);
        // The ViewPager's first child holds the list of records.
        ListView rows = ((PullToRefreshListView) ((ViewPager) records.findViewById(R.id.vp_list)).getChildAt(0))
                .getRefreshableView();
        // The wrapped adapter is counted so that the list's own header views are left out; the
        // click then names position 1.
        waitUntil(() -> rows.getAdapter() != null
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1);
        rows.performItemClick(null, 1, 0);
        MedicalDetailActivity detail = next(records, MedicalDetailActivity.class);
        GridView images = (GridView) detail.findViewById(R.id.grid);
        waitUntil(() -> images.getCount() == 2);

        images.performItemClick(null, 0, 0);
        ImagePagerActivity pager = next(detail, ImagePagerActivity.class);
        assertEquals("1/2", ((TextView) pager.findViewById(R.id.tv_title)).getText().toString());
        // The first entry of the image_urls extra is the tapped image's URL.
        String url = pager.getIntent().getStringArrayExtra("image_urls")[0];
        assertNotNull(fragment(pager, ImageDetailFragment.class));
        // The image lands in the disk cache after download, and the cached file's length must
        // equal the content length the server reports for the same URL.
        waitUntil(() -> MyApplication.getDiskCache().get(url) != null);
        URLConnection served = new URL(url).openConnection();
        assertEquals(served.getContentLengthLong(), MyApplication.getDiskCache().get(url).length());

        // The long press is invoked on the listener directly for position 1, the second image, and
        // confirmed with the dialog's button; the grid then drops to one image.
        images.getOnItemLongClickListener().onItemLongClick(images, null, 1, 0);
        showing(R.id.userout_btn_sure).performClick();
        waitUntil(() -> images.getCount() == 1);

        detail.findViewById(R.id.btn_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("修改", ((TextView) more.getContentView().findViewById(R.id.btn_modify)).getText().toString());
        more.getContentView().findViewById(R.id.btn_modify).performClick();
        MedicalInfoActivity edit = next(detail, MedicalInfoActivity.class);
        // pick chooses entry 3 of the department list, and the server's departmentname afterwards
        // must be that department.
        pick(edit, R.id.layout_keshi2, AutoPickActivity.class, R.id.list, 3);
        edit.findViewById(R.id.tv_complete).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("修改病历信息成功", lastToast());
        // The server keeps one record with the new department and a single attachment, matching
        // the removal.
        JSONArray list = records(main);
        assertEquals(1, list.length());
        assertEquals("外科", list.getJSONObject(0).getString("departmentname"));
        assertEquals(1, list.getJSONObject(0).getJSONArray("attachlist").length());
        // Child 1 of the list shows the new department once the record list reloads.
        waitUntil(() -> "外科".equals(((TextView) rows.getChildAt(1).findViewById(R.id.tv_department)).getText().toString()));
    }

    @Test
    public void anImageIsServedToItsOwnerAndRemovedOnceAndARecordNeedsAnImage() throws Exception {
        MainActivity main = start(this);
        picture("a.jpg");
        picture("b.jpg");
        upload(main);
        waitUntil(() -> records(main).length() == 1);
        // The first attachment's id serves both as mraid in the download URL and as the id for the
        // report-detail call.
        String id = records(main).getJSONObject(0).getJSONArray("attachlist").getJSONObject(0).getString("id");
        UserInfo user = UserDao.getUser(main);
        // The ticket is left last, so the same URL is tried with the user's ticket (200) and with
        // 0 (404).
        String image = ApiUrls.downloadAttachment + "?uid=" + user.getUid() + "&mraid=" + id + "&ticket=";
        assertEquals(200, get(image + user.getTicket()));
        assertEquals(404, get(image + "0"));

        String riid = String.valueOf(FamilyDao.queryOne(main, "isregbyself=1", null, false).id);
        RegistrationApi api = new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL);
        Reply reply = new Reply();
        // The same report-detail call with the same member and attachment id answers status 0 the
        // first time and 10004 the second.
        api.requestReportDetail(main, reply, riid, id);
        assertEquals("0", new JSONObject(reply.await()).getString("status"));
        reply = new Reply();
        api.requestReportDetail(main, reply, riid, id);
        assertEquals("10004", new JSONObject(reply.await()).getString("status"));

        // A form with uid, ticket and riid but no file is refused with a message.
        Map<String, String> form = new HashMap<String, String>();
        form.put("uid", user.getUid());
        form.put("ticket", user.getTicket());
        form.put("riid", riid);
        reply = new Reply();
        HttpHelper.post(ApiUrls.UPLOAD_URL, form, reply);
        assertEquals("请选择要上传的图片", new JSONObject(reply.await()).getString("msg"));
    }

    /** Uploads both pictures of the Pictures folder for the self member, up to the record list. */
    static MedicalActivity upload(MainActivity main) throws Exception {
        // openUpload(main, 2) opens the upload screen, and each pick takes entry 0 of its chooser:
        // member, hospital, department and report type.
        UpLoadMedicaRecordActivity upload = openUpload(main, 2);
        pick(upload, R.id.layout_person, ChoosePatientActivity.class, R.id.list_friends, 0);
        pick(upload, R.id.layout_hospital, AutoPickActivity.class, R.id.list, 0);
        pick(upload, R.id.layout_keshi, AutoPickActivity.class, R.id.list, 0);
        pick(upload, R.id.layout_reportType, ChooseReportTypeActivity.class, R.id.reportType_listview, 0);
        upload.findViewById(R.id.tv_upload).performClick();
        // After the upload the upload screen moves on to MedicalActivity, which is returned.
        return next(upload, MedicalActivity.class);
    }

    /** The self member's records on the replacement. */
    static JSONArray records(MainActivity main) throws Exception {
        Reply reply = new Reply();
        // Records are fetched for the self member's id over the medical API; data holds the record
        // array.
        new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL).fetchMedicalRecords(main, reply,
                String.valueOf(FamilyDao.queryOne(main, "isregbyself=1", null, false).id));
        return new JSONObject(reply.await()).getJSONArray("data");
    }

    static int get(String url) throws Exception {
        // getResponseCode gives error statuses such as 404 as a number rather than throwing.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}
