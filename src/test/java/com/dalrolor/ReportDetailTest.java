/*
 * Follows a report from the list of obtained reports into its detail screen and checks the screens
 * reached from it: the analysis list, the abnormal and normal counts of the result screen, the PDF
 * opened in a viewer and kept on disk, and the print, guide, image pager and auto-print screens.
 * Both tests reach the list through obtainByMobile, which runs the home tab's query by mobile and
 * SMS code, and then click the row whose report is 30002. showing finds views inside the dialogs
 * that a long press opens.
 */
package com.dalrolor;

import static com.dalrolor.ReportObtainTest.fragment;
import static com.dalrolor.ReportObtainTest.pickSelf;
import static com.dalrolor.ReportObtainTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.dao.UserDao;
import com.dalrolor.ui.activity.MainFragment;
import com.dalrolor.ui.activity.records.AnalyzeReportActivity;
import com.dalrolor.ui.activity.records.AutoPrintActivity;
import com.dalrolor.ui.activity.records.ImageDetailFragment;
import com.dalrolor.ui.activity.records.ImagePagerActivity;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.activity.records.ObtainRecordResultActivity;
import com.dalrolor.ui.activity.records.PrintReportActivity;
import com.dalrolor.ui.activity.user.PrintReportGuideActivity;
import com.dalrolor.ui.activity.user.QueryTypeActivity;
import com.dalrolor.ui.activity.user.ReportDetailsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A report's details: the result list, a record, its analysis, its results and its PDF. */
public class ReportDetailTest extends ScreenTest {

    @Test
    public void aListedReportShowsItsResultsAndItsPdfIsKeptForLater() throws Exception {
        MedicalActivity list = obtainByMobile(this, start(this));
        // The ViewPager's first child is the pull-to-refresh list; its ListView's adapter wraps
        // the data adapter in a HeaderViewListAdapter, so the count of 2 is read from the wrapped
        // adapter.
        ListView rows = ((PullToRefreshListView) ((ViewPager) list.findViewById(R.id.vp_list)).getChildAt(0))
                .getRefreshableView();
        waitUntil(() -> rows.getAdapter() != null
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 2);
        rows.performItemClick(null, 1, 0);
        MedicalDetailActivity detail = next(list, MedicalDetailActivity.class);
        // The row at position 1 opens the report checked on 01-06, the one with id 30002 used by
        // the PDF file name below.
        assertEquals("01-06", ((TextView) detail.findViewById(R.id.tv_chek_time)).getText().toString());

        detail.findViewById(R.id.btn_more).performClick();
        // The more button shows a popup window rather than an activity, so its content is found
        // through the application shadow's latest popup.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.btn_unscramble).performClick();
        AnalyzeReportActivity analyze = next(detail, AnalyzeReportActivity.class);
        ListView analyses = (ListView) analyze.findViewById(R.id.listView);
        waitUntil(() -> analyses.getCount() == 1);
        analyses.performItemClick(null, 0, 0);
        ReportDetailsActivity report = next(analyze, ReportDetailsActivity.class);
        waitUntil(() -> ((ListView) report.findViewById(R.id.list_abnormal)).getCount() == 1);
        // The titles count one abnormal and one normal item, matching the single row awaited in
        // the abnormal list.
        assertEquals("异常项目(1)", ((TextView) report.findViewById(R.id.tv_abnormal_title)).getText().toString());
        assertEquals("正常项目(1)", ((TextView) report.findViewById(R.id.tv_normal_title)).getText().toString());

        report.findViewById(R.id.tv_pdf).performClick();
        // The viewer is started only after the PDF has been fetched, so the test waits for an
        // intent to be queued.
        waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent opened = shadowOf(report).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        // The file is named after the report id in AppConfig.pdfDir.
        File pdf = new File(AppConfig.pdfDir, "report_30002.pdf");
        assertEquals(pdf.getPath(), opened.getData().getPath());
        // ISO-8859-1 maps each byte to one char, so the PDF header can be compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));

        // With the backend stopped, a second click still opens the same path, which shows that the
        // kept file is reused without a new download.
        backend.stop();
        report.findViewById(R.id.tv_pdf).performClick();
        assertEquals(pdf.getPath(), shadowOf(report).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void aReportIsPrintedByTheCodeItsPrintScreensShow() throws Exception {
        MedicalActivity list = obtainByMobile(this, start(this));
        ListView rows = ((PullToRefreshListView) ((ViewPager) list.findViewById(R.id.vp_list)).getChildAt(0))
                .getRefreshableView();
        waitUntil(() -> rows.getAdapter() != null
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 2);
        rows.performItemClick(null, 1, 0);
        MedicalDetailActivity detail = next(list, MedicalDetailActivity.class);

        detail.findViewById(R.id.tv_print).performClick();
        PrintReportActivity print = next(detail, PrintReportActivity.class);
        // The print screen is given the URL of the report's QR image as the qr_url extra.
        assertTrue(print.getIntent().getStringExtra("qr_url").endsWith("/download/report/print/PR30002-qr.png"));
        print.findViewById(R.id.tv_print_guide).performClick();
        next(print, PrintReportGuideActivity.class);

        settle(100);
        GridView images = (GridView) detail.findViewById(R.id.grid);
        images.performItemClick(null, 0, 0);
        ImagePagerActivity pager = next(detail, ImagePagerActivity.class);
        ImageDetailFragment page = fragment(pager, ImageDetailFragment.class);
        // the zoomable view hands a long press to its listener from its own gesture detector
        page.onLongClick(page.getView().findViewById(R.id.scale_image));
        // The long press opens a dialog; showing finds its auto-print button among the open
        // dialogs.
        showing(R.id.tv_auto_print).performClick();
        AutoPrintActivity autoPrint = next(pager, AutoPrintActivity.class);
        // The params extra joins the stored user's uid, the ticket and report id 30002 as a query
        // string, in that order.
        assertEquals("uid=" + UserDao.getUser(pager).getUid() + "&ticket=" + UserDao.getUser(pager).getTicket()
                + "&reportid=30002", autoPrint.getIntent().getStringExtra("params"));
        TextView title = (TextView) autoPrint.findViewById(R.id.tv_titlebroad);
        // The title is set after the screen has loaded, so the test waits for it.
        waitUntil(() -> title.getText().toString().equals("扫描条形码或者二维码即可打印报告"));
    }

    /** The view id of the dialog on screen that holds it. */
    static View showing(int id) {
        // getShownDialogs can still list dialogs that were dismissed since, so each one is checked
        // with isShowing, and the first open one whose layout holds the id is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
        }
        // The error names the id so a failed lookup shows which view was missing.
        throw new AssertionError("no dialog shows " + id);
    }

    /** The home tab's report query by mobile and the code sent to it, up to the list of reports. */
    static MedicalActivity obtainByMobile(ScreenTest test, MainActivity main) throws Exception {
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_checkReport).performClick();
        QueryTypeActivity queryType = next(main, QueryTypeActivity.class);
        queryType.findViewById(R.id.layout_search).performClick();
        ObtainRecordActivity obtain = next(queryType, ObtainRecordActivity.class);
        pickSelf(obtain);
        obtain.findViewById(R.id.tv_erification).performClick();
        // The code is sent asynchronously, so the test waits until the backend has recorded one
        // for MOBILE before typing it.
        waitUntil(() -> test.backend.lastCode(ReportObtainTest.MOBILE) != null);
        ((TextView) obtain.findViewById(R.id.edt_erification)).setText(test.backend.lastCode(ReportObtainTest.MOBILE));
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        // The result screen starts the report list by itself once the query succeeds; waiting for
        // a queued activity avoids taking it too early.
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        return next(result, MedicalActivity.class);
    }
}
