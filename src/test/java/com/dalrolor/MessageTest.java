/*
 * Drives the message screens under Robolectric against backend. Each test signs up an account and
 * has backend hold messages for it. It then opens MainActivity's message tab or a category's
 * MessageBaseActivity and checks rows, unread marks, started intents and notifications. Category
 * screens come from openCategory, which clicks a tab row and builds the activity from the intent
 * that click started, so tests can hand it new intents later. push both stores a message on
 * backend and delivers the matching push to the app, and putReport reaches into backend's private
 * store through field.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.dao.MessageDao;
import com.dalrolor.dao.MsgRemindDao;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.MessageFragment;
import com.dalrolor.ui.activity.message.MessageBaseActivity;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.dalrolor.ui.activity.user.InfoMessageDetailActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


/** The message tab, a category's messages and pushed messages, with the replacement answering. */
@Config(qualifiers = "h1200dp")
public class MessageTest extends ScreenTest {

    /**
     * The account signed in last in every test. push and putReport always target it, so a test
     * that signs up another number must sign up this one afterwards.
     */
    private static final String MOBILE = "13800138012";
    /** A reminder: its text, what opening it does (mtype), the member, record and report it names. */
    private static final String REMINDER = "{\"category\":\"REMIND\",\"msgcontent\":\"%s\",\"mtype\":%d,"
            + "\"riid\":%d,\"mriid\":%d,\"mraid\":%d}";

    /**
     * One port for the replacement through these tests: the message screen keeps the addresses it
     * copied from ApiUrls when it was first loaded.
     */
    @Test
    public void messageTabShowsCategoriesWithUnreadMarksThatClearAsTheyAreOpened() throws Exception {
        // Sending the reminder before MainActivity is built means it is already on backend when
        // the tab first loads its categories.
        signUp(MOBILE, "abc123");
        backend.sendMessage(MOBILE, String.format(REMINDER, "您的报告已出", 2, 0, 0, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView categories = openMessageTab(main);
        // openMessageTab only waits for three rows, and the row's content text can still be empty
        // then, so this extra wait is needed before reading it.
        waitUntil(() -> text(categories.getChildAt(0), R.id.tv_content).length() > 0);

        assertEquals("提醒", text(categories.getChildAt(0), R.id.tv_title));
        assertEquals("您的报告已出", text(categories.getChildAt(0), R.id.tv_content));
        assertEquals("资讯", text(categories.getChildAt(1), R.id.tv_title));
        // Both the reminder row and the second row are marked unread at start, though only one
        // message was sent; the third row is not. The bottom mark stays shown until both marked
        // rows are opened, as the clicks below check.
        assertEquals(View.VISIBLE, categories.getChildAt(0).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.VISIBLE, categories.getChildAt(1).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.INVISIBLE, categories.getChildAt(2).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_ic_warn_bottom).getVisibility());

        categories.performItemClick(categories.getChildAt(0), 0, 0);
        settle(200);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be read once only.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageBaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("REMIND", opened.getStringExtra("categoryCode"));
        assertEquals("提醒", opened.getStringExtra("lable"));
        // Opening a row clears that row's mark at once, but the bottom mark stays because the
        // second row is still unread.
        assertEquals(View.INVISIBLE, categories.getChildAt(0).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_ic_warn_bottom).getVisibility());

        categories.performItemClick(categories.getChildAt(1), 1, 1);
        settle(200);
        // With the second row opened no marked row is left, and the bottom mark goes too.
        assertEquals(View.INVISIBLE, categories.getChildAt(1).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.message_ic_warn_bottom).getVisibility());
    }

    @Test
    public void mainScreenStoresTheMessageListAndItsUnreadWarning() throws Exception {
        signUp(MOBILE, "abc123");
        backend.sendMessage(MOBILE, String.format(REMINDER, "您的报告已出", 2, 0, 0, 0));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen stores messages on its own load, without the tab being opened. Two
        // stored entries are expected, the reminder being the second, and isWarn 1 is kept for the
        // unread mark.
        waitUntil(() -> MessageDao.queryAll(main).size() == 2);
        assertEquals("您的报告已出", MessageDao.queryAll(main).get(1).msgcontent);
        assertEquals(1, MsgRemindDao.query(main, null, null, false).isWarn);
    }

    @Test
    public void categoryListsItsMessagesPagedOnPullAndOpeningOneMarksItRead() throws Exception {
        signUp(MOBILE, "abc123");
        // Nineteen news items plus the entry the first page shows at row 7 make twenty, so pages
        // of eight come out as 8, 16 and then 20 rows.
        for (int i = 1; i <= 19; i++) {
            // Publish times rise with i, so item 19 is the newest and item 1 the oldest.
            backend.sendMessage(MOBILE, "{\"category\":\"NEWS\",\"bsTitle\":\"资讯" + i + "\",\"bsDescription\":\"第" + i
                    + "条\",\"bsFileName\":\"" + i + ".html\",\"bsPublishTime\":" + (1700000000000L + i) + "}");
        }
        MessageBaseActivity news = openCategory(1).get();
        final PullToRefreshListView pull = (PullToRefreshListView) news.findViewById(R.id.listView);
        final ListView list = pull.getRefreshableView();
        // The first page holds news items 13 to 19 in ascending order, then the extra entry: seven
        // plus one is eight rows, with item 13 on top.
        waitUntil(() -> rows(list) == 8);
        assertEquals("资讯13", titleAt(list, 0));
        assertEquals("欢迎使用", titleAt(list, 7));

        // Each pull puts the next older page above what is shown. Items 5 to 12 give 16 rows
        // topped by item 5, then items 1 to 4 give 20 rows topped by item 1.
        pullDown(pull);
        waitUntil(() -> rows(list) == 16);
        assertEquals("资讯5", titleAt(list, 0));
        pullDown(pull);
        waitUntil(() -> rows(list) == 20);
        assertEquals("资讯1", titleAt(list, 0));

        // pullDown set the list to its start, so child 0 and the first visible position name the
        // same row for the click.
        int position = list.getFirstVisiblePosition();
        final InfoMessage message = (InfoMessage) list.getItemAtPosition(position);
        list.performItemClick(list.getChildAt(0), position, position);
        // Read state is kept on the InfoMessage object, so the test waits on the very item it took
        // from the list. Once read, the row's description is drawn in #999999.
        waitUntil(() -> message.bsIsRead == 1);
        assertEquals(Color.parseColor("#999999"),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_content_desc)).getCurrentTextColor());
        Intent detail = shadowOf(news).getNextStartedActivity();
        assertEquals(InfoMessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is handed the message's bsFileName as h5path.
        assertEquals(message.bsFileName, detail.getStringExtra("h5path"));
    }

    @Test
    public void aPageWhosePullFailedIsAskedForAgainOnTheNextPull() throws Exception {
        signUp(MOBILE, "abc123");
        // Fifteen items plus the extra entry make 16, so the first page is 8 rows and a second
        // page holds the other 8, with item 1 on top.
        for (int i = 1; i <= 15; i++) {
            backend.sendMessage(MOBILE, "{\"category\":\"NEWS\",\"bsTitle\":\"资讯" + i + "\",\"bsPublishTime\":"
                    + (1700000000000L + i) + "}");
        }
        MessageBaseActivity news = openCategory(1).get();
        final PullToRefreshListView pull = (PullToRefreshListView) news.findViewById(R.id.listView);
        final ListView list = pull.getRefreshableView();
        waitUntil(() -> rows(list) == 8);

        // With backend stopped the pull's request fails, and the list must keep its 8 rows.
        backend.stop();
        pullDown(pull);
        waitForReplies();
        settle(200);
        assertEquals(8, rows(list));
        backend.start();
        // Had the failed pull moved the page on, this pull would ask for a third page, which 16
        // messages cannot fill, and the list would stay at 8 rows instead of reaching 16.
        pullDown(pull);
        waitUntil(() -> rows(list) == 16);
        assertEquals("资讯1", titleAt(list, 0));
    }

    @Test
    public void reportReminderOpensItsReportAndAMissingReportIsRefused() throws Exception {
        signUp(MOBILE, "abc123");
        // putReport files the report under the account's own member and returns that member's
        // riid, which both reminders then name.
        int riid = putReport("{\"id\":30001,\"checktime\":\"2026-12-01\",\"hospitalname\":\"市第一人民医院\","
                + "\"departmentname\":\"检验科\",\"createtime\":\"2026-12-01 10:00:00\",\"report_type\":\"1\","
                + "\"upload_type\":\"0\",\"attachlist\":[{\"id\":40001,\"attachsize\":\"1024\",\"attachtype\":\"1\","
                + "\"smallimgurl\":\"\",\"createtime\":\"2026-12-01 10:00:00\"}]}");
        // With mtype 0, opening a reminder looks up the report its mriid names; this one names
        // 30002, which was never filed.
        backend.sendMessage(MOBILE, String.format(REMINDER, "报告已删除", 0, riid, 30002, 0));
        backend.sendMessage(MOBILE, String.format(REMINDER, "血常规报告已出", 0, riid, 30001, 0));
        MessageBaseActivity remind = openCategory(0).get();
        final ListView list = ((PullToRefreshListView) remind.findViewById(R.id.listView)).getRefreshableView();
        waitUntil(() -> rows(list) == 2);

        // positionOf is used so that the on-screen order of the two reminders is not assumed; the
        // click passes no view, only the position.
        final InfoMessage report = (InfoMessage) list.getItemAtPosition(positionOf(list, "血常规报告已出"));
        list.performItemClick(null, positionOf(list, "血常规报告已出"), 0);
        // Both the read state and a started activity are awaited, as they follow the lookup's
        // reply.
        waitUntil(() -> report.state == 1 && shadowOf(remind).peekNextStartedActivity() != null);
        Intent detail = shadowOf(remind).getNextStartedActivity();
        assertEquals(MedicalDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The record comes wrapped: the serializable extra data is a Map whose data key holds the
        // MedicalLRecord, and its mid is the filed report's id as a string.
        MedicalLRecord record = (MedicalLRecord) ((Map<?, ?>) detail.getSerializableExtra("data")).get("data");
        assertEquals("30001", record.mid);
        assertEquals("市第一人民医院", record.checkhospitalname);

        list.performItemClick(null, positionOf(list, "报告已删除"), 0);
        waitUntil(() -> "报告不存在或已删除".equals(latestToast()));
        // The refused lookup starts no screen and only shows the toast, read through latestToast.
        assertEquals(null, shadowOf(remind).getNextStartedActivity());
    }

    @Test
    public void pushWhileTheCategoryIsOpenRefreshesIt() throws Exception {
        signUp(MOBILE, "abc123");
        backend.sendMessage(MOBILE, String.format(REMINDER, "请扫码取报告", 2, 0, 0, 0));
        ActivityController<MessageBaseActivity> remind = openCategory(0);
        final ListView list = ((PullToRefreshListView) remind.get().findViewById(R.id.listView)).getRefreshableView();
        waitUntil(() -> rows(list) == 1);

        // With MessageBaseActivity in front, a push of its category makes the app start that same
        // activity with the category's code instead of posting a notification.
        push(String.format(REMINDER, "新的报告已出", 2, 0, 0, 0));
        Intent refresh = shadowOf(remind.get()).getNextStartedActivity();
        assertEquals(MessageBaseActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("REMIND", refresh.getStringExtra("categoryCode"));
        // Robolectric only records started activities, so the test passes the intent to the open
        // screen through newIntent, and that reload fetches the second reminder.
        remind.newIntent(refresh);
        waitUntil(() -> rows(list) == 2);
        // Position header count + 1 is the second row: the newer reminder comes after the earlier
        // one.
        assertEquals("新的报告已出", ((InfoMessage) list.getItemAtPosition(list.getHeaderViewsCount() + 1)).msgcontent);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aNotificationOfAnotherCategoryRetitlesTheOpenScreen() throws Exception {
        signUp(MOBILE, "abc123");
        ActivityController<MessageBaseActivity> remind = openCategory(0);
        TextView title = (TextView) remind.get().findViewById(R.id.title);
        // A new intent for another category retitles the open screen with that intent's label,
        // without a new activity being built.
        assertEquals("提醒", title.getText().toString());
        // as the notification of a news push opens the screen
        Intent news = new Intent(remind.get(), MessageBaseActivity.class);
        news.putExtra("categoryCode", "NEWS");
        news.putExtra("lable", "资讯");
        remind.newIntent(news);
        assertEquals("资讯", title.getText().toString());
    }

    @Test
    public void pushElsewherePostsNotificationOpeningItsCategoryAndMarksTheTabUnreadUntilRead() throws Exception {
        signUp(MOBILE, "abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView categories = openMessageTab(main);
        // Opening the second row first clears the only unread mark present at start, so any mark
        // seen after the push comes from the push.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.message_ic_warn_bottom).getVisibility());

        push(String.format(REMINDER, "新的报告已出", 2, 0, 0, 0));
        // The pushed text reaches the reminder row's content, and both the row mark and the bottom
        // mark come back.
        waitUntil(() -> categories.getChildCount() == 3 && text(categories.getChildAt(0), R.id.tv_content).equals("新的报告已出"));
        assertEquals(View.VISIBLE, categories.getChildAt(0).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_ic_warn_bottom).getVisibility());
        // The saved intent of the last notification found with a content intent is the one
        // checked.
        Intent open = null;
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (notification.contentIntent != null) {
                open = shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        assertEquals(MessageBaseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("REMIND", open.getStringExtra("categoryCode"));
        assertEquals("提醒", open.getStringExtra("lable"));
        // Every posted notification, with or without a content intent, must carry the pushed text.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            assertEquals("新的报告已出", notification.extras.getString(Notification.EXTRA_TEXT));
        }

        categories.performItemClick(categories.getChildAt(0), 0, 0);
        settle(200);
        assertEquals(View.INVISIBLE, categories.getChildAt(0).findViewById(R.id.ic_warn).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.message_ic_warn_bottom).getVisibility());
    }

    @Test
    public void notificationsOfTwoCategoriesEachOpenTheirOwnCategory() throws Exception {
        signUp(MOBILE, "abc123");
        // The main screen is built and set up but not kept; the test only reads the notifications
        // the two pushes leave.
        Robolectric.buildActivity(MainActivity.class).setup();
        push(String.format(REMINDER, "新的报告已出", 2, 0, 0, 0));
        // This news message has no msgcontent, so push delivers it with empty content text.
        push("{\"category\":\"NEWS\",\"bsTitle\":\"资讯\",\"bsPublishTime\":1700000000001}");
        List<String> opened = new ArrayList<String>();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (notification.contentIntent != null) {
                opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("categoryCode"));
            }
        }
        // Sorting makes the check independent of the order the notifications were posted in.
        Collections.sort(opened);
        assertEquals("[NEWS, REMIND]", opened.toString());
    }

    @Test
    public void eachAccountReadsOnlyItsOwnRemindersAndTheUnreadOnesFallAsTheyAreRead() throws Exception {
        // Signing up the other number first and MOBILE last leaves MOBILE signed in for
        // unreadReminders and the API calls below.
        signUp("13900139012", "abc123");
        // The number sendMessage returns is the message id that readRemindMessage takes.
        int others = backend.sendMessage("13900139012", String.format(REMINDER, "别人的提醒", 2, 0, 0, 0));
        signUp(MOBILE, "abc123");
        int mine = backend.sendMessage(MOBILE, String.format(REMINDER, "我的提醒", 2, 0, 0, 0));
        // Only the signed-in account's own reminder is counted, not the other account's.
        assertEquals(1, unreadReminders().length());
        assertEquals("我的提醒", unreadReminders().getJSONObject(0).getString("msgcontent"));

        FamilyApi api = new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY);
        Reply refused = new Reply();
        // A reminder id belonging to the other account is refused with a message.
        api.readRemindMessage(RuntimeEnvironment.getApplication(), String.valueOf(others), refused);
        assertEquals("消息不存在", new JSONObject(refused.await()).getString("msg"));
        Reply read = new Reply();
        api.readRemindMessage(RuntimeEnvironment.getApplication(), String.valueOf(mine), read);
        // Reading one's own reminder echoes its id back in data, and the unread list drops from 1
        // to 0.
        assertEquals(mine, new JSONObject(read.await()).getInt("data"));
        assertEquals(0, unreadReminders().length());
    }

    /** Presses the message tab; its category list, once the categories are shown. */
    private static ListView openMessageTab(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_message).performClick();
        // The MessageFragment is found by type among the manager's fragments. The wait for three
        // rows lets callers use getChildAt(0) to getChildAt(2) at once.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageFragment) {
                final ListView categories = (ListView) fragment.getView().findViewById(R.id.listView);
                waitUntil(() -> categories.getChildCount() == 3);
                return categories;
            }
        }
        throw new AssertionError("no message tab");
    }

    /** Opens the message tab and the category at position; the category's screen. */
    private ActivityController<MessageBaseActivity> openCategory(int position) throws Exception {
        // A fresh MainActivity is built on each call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView categories = openMessageTab(main);
        categories.performItemClick(categories.getChildAt(position), position, position);
        // The first started intent is the category screen's, so it is kept before the rest are
        // drained.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageBaseActivity.class.getName(), intent.getComponent().getClassName());
        // Any further started activities are discarded, so later checks on main's queue do not see
        // them.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue; // the first-start guide
        }
        // The controller is returned rather than the activity, so tests can call newIntent on it.
        return Robolectric.buildActivity(MessageBaseActivity.class, intent).setup();
    }

    private static int rows(ListView list) {
        // getCount includes header and footer views; for example, a count of 9 with one header and
        // no footer is 8 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String titleAt(ListView list, int row) {
        // Row 0 is the first item after the header views.
        return ((InfoMessage) list.getItemAtPosition(list.getHeaderViewsCount() + row)).bsTitle;
    }

    /** The list position of the reminder with text msgcontent. */
    private static int positionOf(ListView list, String msgcontent) {
        // Scans every position, headers included, and skips entries that are not InfoMessage. The
        // result is a raw list position that getItemAtPosition and performItemClick accept, and
        // the first match wins if two reminders share a text.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof InfoMessage
                    && msgcontent.equals(((InfoMessage) list.getItemAtPosition(i)).msgcontent)) {
                return i;
            }
        }
        throw new AssertionError("no reminder " + msgcontent);
    }

    /** Scrolls the list to its top and drags it down, as a user pulls for more. */
    private static void pullDown(PullToRefreshListView pull) throws Exception {
        // The list is put at its start and settled first, so the drag starts a pull there rather
        // than scrolling the list.
        pull.getRefreshableView().setSelection(0);
        settle(100);
        // One timestamp t is the down time for the whole gesture, and event times rise with y.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Sixty moves in 10-pixel steps carry the touch from y 60 to y 650, a 600-pixel drag below
        // the down at y 50.
        for (int y = 60; y <= 650; y += 10) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
    }

    /** Sends a message to the signed-in account and hands the app its push, as the app's server does. */
    private void push(String message) throws Exception {
        // The message is on backend before the app is told of it.
        backend.sendMessage(MOBILE, message);
        // optString gives empty text for a message without msgcontent, while getString throws if a
        // message has no category.
        JSONObject sent = new JSONObject(message);
        // The custom content carries msgtype 1 and the message's category as msgcode.
        XGPushManager.deliverPush(RuntimeEnvironment.getApplication(), "新消息", sent.optString("msgcontent"),
                "{\"msgtype\":1,\"msgcode\":\"" + sent.getString("category") + "\"}");
        settle(100);
    }

    /**
     * Puts a report (JSON text) into the replacement's records of the account's own member, as a
     * record upload would; returns that member's riid.
     */
    @SuppressWarnings("unchecked")
    private int putReport(String report) throws Exception {
        // store is a private field of backend, and relatives and records are private fields of
        // that store; all three are read by reflection.
        Object store = field(backend, "store");
        for (JsonObject relative : ((Map<Integer, JsonObject>) field(store, "relatives")).values()) {
            // The member whose mobile is the account's own is taken, and its riid is the key into
            // the records map that the report is appended to.
            if (MOBILE.equals(relative.get("mobile").getAsString())) {
                int riid = relative.get("riid").getAsInt();
                ((Map<Integer, JsonArray>) field(store, "records")).get(riid).add(JsonParser.parseString(report));
                return riid;
            }
        }
        throw new AssertionError("no member of " + MOBILE);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own runtime class, so a field declared in a
        // superclass gives NoSuchFieldException; setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The signed-in account's unread reminders, as the message centre asks for them. */
    private static JSONArray unreadReminders() throws Exception {
        Reply reply = new Reply();
        // The request goes through the USER API to the getNewMessage address, so the answer is for
        // whoever is signed in; its data is the array of unread reminders.
        new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER)
                .request(RuntimeEnvironment.getApplication(), ApiUrls.getNewMessage, reply);
        return new JSONObject(reply.await()).getJSONArray("data");
    }

    /** The text of the toast shown last (ToastHelper's toasts carry it in a view of their own). */
    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Gives null when no toast has been shown; otherwise it gives the text of the first child
        // of the toast's view.
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
