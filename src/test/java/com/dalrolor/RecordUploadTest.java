/*
 * Drives the record upload flow from the home tab in Robolectric. Each test first writes two
 * generated JPEGs into the Pictures folder. openUpload then walks through the gallery, ticking the
 * first given number of pictures, and returns the upload screen. pick fills one form field at a
 * time through the picker screen that field opens. The tests check the toast shown when no picture
 * is chosen, the new record's row on the records screen, and the retry of failed uploads once the
 * backend runs again.
 */
package com.dalrolor;

import static com.dalrolor.ReportObtainTest.fragment;
import static com.dalrolor.ReportObtainTest.lastToast;
import static com.dalrolor.ReportObtainTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.ui.activity.MainFragment;
import com.dalrolor.ui.activity.records.AutoPickActivity;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.UpLoadMedicaRecordActivity;
import com.dalrolor.ui.activity.records.UploadProgressActivity;
import com.dalrolor.ui.activity.user.ChoosePatientActivity;
import com.dalrolor.ui.activity.user.ChooseReportTypeActivity;
import com.dalrolor.ui.gallery.activity.GalleryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Uploading a record with its images, from the home tab's 上传报告. */
public class RecordUploadTest extends ScreenTest {

    @Test
    public void uploadedImagesListAsTheMembersRecordAndARecordNeedsImages() throws Exception {
        MainActivity main = start(this);
        // openUpload waits until the gallery shows exactly two pictures, so both files must exist
        // before it is called.
        picture("a.jpg");
        picture("b.jpg");
        // With 0 pictures ticked and only the report type filled, pressing upload is refused with
        // the missing-photo toast and no records screen opens.
        UpLoadMedicaRecordActivity upload = openUpload(main, 0);
        pick(upload, R.id.layout_reportType, ChooseReportTypeActivity.class, R.id.reportType_listview, 0);
        upload.findViewById(R.id.tv_upload).performClick();
        assertEquals(upload.getString(R.string.toast_choose_upload_photo_error), toast());

        upload = openUpload(main, 2);
        pick(upload, R.id.layout_person, ChoosePatientActivity.class, R.id.list_friends, 0);
        pick(upload, R.id.layout_hospital, AutoPickActivity.class, R.id.list, 0);
        pick(upload, R.id.layout_keshi, AutoPickActivity.class, R.id.list, 0);
        pick(upload, R.id.layout_reportType, ChooseReportTypeActivity.class, R.id.reportType_listview, 0);
        upload.findViewById(R.id.tv_upload).performClick();
        MedicalActivity records = next(upload, MedicalActivity.class);
        // The records list is the pull-to-refresh list on the pager's first page. Its adapter
        // wraps the rows behind the pull header, so the wrapped adapter is counted and the first
        // record is read at position 1.
        ListView rows = ((PullToRefreshListView) ((ViewPager) records.findViewById(R.id.vp_list)).getChildAt(0))
                .getRefreshableView();
        waitUntil(() -> rows.getAdapter() != null
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(1, null, rows);
        // The row's horizontal list holds one entry per uploaded image, 2 here.
        assertEquals(2, ((ListView) row.findViewById(R.id.hlist)).getAdapter().getCount());
        assertEquals("杭州市第一人民医院", ((TextView) row.findViewById(R.id.tv_hospital)).getText().toString());
        assertEquals("内科", ((TextView) row.findViewById(R.id.tv_department)).getText().toString());
    }

    @Test
    public void failedUploadsAreRetriedFromTheProgressScreen() throws Exception {
        MainActivity main = start(this);
        picture("a.jpg");
        picture("b.jpg");
        UpLoadMedicaRecordActivity upload = openUpload(main, 2);
        pick(upload, R.id.layout_person, ChoosePatientActivity.class, R.id.list_friends, 0);
        pick(upload, R.id.layout_hospital, AutoPickActivity.class, R.id.list, 0);
        pick(upload, R.id.layout_keshi, AutoPickActivity.class, R.id.list, 0);
        pick(upload, R.id.layout_reportType, ChooseReportTypeActivity.class, R.id.reportType_listview, 0);
        // The base URL is kept so the restarted backend can be checked to listen at the same
        // address the app still uses.
        String base = backend.baseUrl();
        // With the backend stopped, both image uploads fail and the upload manager keeps them as
        // failed files.
        backend.stop();
        upload.findViewById(R.id.tv_upload).performClick();
        MedicalActivity records = next(upload, MedicalActivity.class);
        waitUntil(() -> UploadManager.getInstance().getFailedFiles().size() == 2);

        records.findViewById(R.id.img_upload_progress).performClick();
        UploadProgressActivity progress = next(records, UploadProgressActivity.class);
        assertEquals(2, ((ListView) progress.findViewById(R.id.listView)).getCount());
        assertEquals(View.VISIBLE, progress.findViewById(R.id.tv_upload_again).getVisibility());
        // Restarting must give back the same base URL, or the retry below would go to an address
        // the app does not use.
        assertEquals(base, backend.start());
        progress.findViewById(R.id.tv_upload_again).performClick();
        // Retrying with the backend up again sends both files; the progress screen finishing marks
        // the end, after which both count as done.
        waitUntil(progress::isFinishing);
        assertEquals(2, UploadManager.getInstance().getDoneFiles().size());
    }

    /** Home tab → 上传报告 → the gallery, where the first count pictures are ticked, → the upload screen. */
    static UpLoadMedicaRecordActivity openUpload(MainActivity main, int count) throws Exception {
        // The gallery can only list external pictures once reading them is permitted, so the grant
        // comes before the gallery opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_upload).performClick();
        GalleryActivity gallery = next(main, GalleryActivity.class);
        GridView photos = (GridView) gallery.findViewById(R.id.grid_photos);
        // Waiting for both pictures bounds count to 0, 1 or 2. Each tick passes the position as
        // the item id too.
        waitUntil(() -> photos.getCount() == 2);
        for (int i = 0; i < count; i++) {
            photos.performItemClick(null, i, i);
        }
        gallery.findViewById(R.id.tv_complete).performClick();
        // The gallery's result goes back to the home screen, which then starts the upload screen
        // that next returns.
        returnResult(main, gallery);
        return next(main, UpLoadMedicaRecordActivity.class);
    }

    /** Taps row of the picker that the field opens, and hands its answer back. */
    static void pick(Activity screen, int field, Class<? extends Activity> picker, int list, int row)
            throws Exception {
        screen.findViewById(field).performClick();
        Activity chooser = next(screen, picker);
        ListView items = (ListView) chooser.findViewById(list);
        // row must be below the list's eventual count, or this wait never succeeds.
        waitUntil(() -> items.getCount() > row);
        items.performItemClick(null, row, row);
        returnResult(screen, chooser);
    }

    /** A small picture in the device's Pictures folder. */
    static File picture(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        // A blank 40 by 30 RGB image is written with the JVM's ImageIO, overwriting any file of
        // that name. mkdirs leaves an existing folder alone, so repeated calls keep working.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static String toast() throws Exception {
        // settle(100) lets pending main-thread work post its toast before the latest one is read.
        settle(100);
        return lastToast();
    }
}
