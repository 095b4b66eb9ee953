package com.dalrolor;

import static com.dalrolor.ReportObtainTest.fragment;
import static com.dalrolor.ReportObtainTest.pickSelf;
import static com.dalrolor.ReportObtainTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.ui.activity.MainFragment;
import com.dalrolor.ui.activity.records.AnalyzeReportActivity;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.activity.records.ObtainRecordResultActivity;
import com.dalrolor.ui.activity.user.QueryTypeActivity;
import com.dalrolor.ui.activity.user.ReportDetailsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A report's details: the result list, a record, its analysis, its results and its PDF. */
public class ReportDetailTest extends ScreenTest {

    @Test
    public void aListedReportShowsItsResultsAndItsPdfIsKeptForLater() throws Exception {
        MedicalActivity list = obtainByMobile(this, start(this));
        ListView rows = ((PullToRefreshListView) ((ViewPager) list.findViewById(R.id.vp_list)).getChildAt(0))
                .getRefreshableView();
        waitUntil(() -> rows.getAdapter() != null
                && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 2);
        rows.performItemClick(null, 1, 0);
        MedicalDetailActivity detail = next(list, MedicalDetailActivity.class);
        assertEquals("01-06", ((TextView) detail.findViewById(R.id.tv_chek_time)).getText().toString());

        detail.findViewById(R.id.btn_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.btn_unscramble).performClick();
        AnalyzeReportActivity analyze = next(detail, AnalyzeReportActivity.class);
        ListView analyses = (ListView) analyze.findViewById(R.id.listView);
        waitUntil(() -> analyses.getCount() == 1);
        analyses.performItemClick(null, 0, 0);
        ReportDetailsActivity report = next(analyze, ReportDetailsActivity.class);
        waitUntil(() -> ((ListView) report.findViewById(R.id.list_abnormal)).getCount() == 1);
        assertEquals("异常项目(1)", ((TextView) report.findViewById(R.id.tv_abnormal_title)).getText().toString());
        assertEquals("正常项目(1)", ((TextView) report.findViewById(R.id.tv_normal_title)).getText().toString());

        report.findViewById(R.id.tv_pdf).performClick();
        waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent opened = shadowOf(report).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        File pdf = new File(AppConfig.pdfDir, "report_30002.pdf");
        assertEquals(pdf.getPath(), opened.getData().getPath());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));

        backend.stop();
        report.findViewById(R.id.tv_pdf).performClick();
        assertEquals(pdf.getPath(), shadowOf(report).getNextStartedActivity().getData().getPath());
    }

    /** The home tab's report query by mobile and the code sent to it, up to the list of reports. */
    static MedicalActivity obtainByMobile(ScreenTest test, MainActivity main) throws Exception {
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_checkReport).performClick();
        QueryTypeActivity queryType = next(main, QueryTypeActivity.class);
        queryType.findViewById(R.id.layout_search).performClick();
        ObtainRecordActivity obtain = next(queryType, ObtainRecordActivity.class);
        pickSelf(obtain);
        obtain.findViewById(R.id.tv_erification).performClick();
        waitUntil(() -> test.backend.lastCode(ReportObtainTest.MOBILE) != null);
        ((TextView) obtain.findViewById(R.id.edt_erification)).setText(test.backend.lastCode(ReportObtainTest.MOBILE));
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        return next(result, MedicalActivity.class);
    }
}
