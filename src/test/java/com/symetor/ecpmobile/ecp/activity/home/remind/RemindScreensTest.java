/*
 * Tests the memo reminder screens: MemoRemindActivity, AddRemindActivity and
 * MemoRemindDetailActivity, plus their row adapters. Each screen is reached by sending message 136
 * through HandlerHelper with a class name and params; WebActivity then starts that class and
 * finishes itself. Server calls go to the address in the ecp.server system property. Failure tests
 * point it at an address nothing listens on and restore base in a finally block, so later tests
 * still reach BackendServer. The requests BackendServer records are read back per path and checked
 * field by field.
 */
package com.symetor.ecpmobile.ecp.activity.home.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.adapter.ListViewSlideAdapter;
import com.symetor.ecpmobile.ecp.adapter.MemoRemindAdapter;
import com.symetor.ecpmobile.ecp.adapter.MemorandumRemindAdapter;
import com.symetor.ecpmobile.ecp.bean.MemoRemindBean;
import com.symetor.ecpmobile.ecp.bean.RemindBean;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.view.SlideListView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.bridge.WebTestBase;
import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.stubs.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Memo reminder jobs, each screen started by a page through WebActivity's message 136, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemindScreensTest extends WebTestBase {

    /**
     * Address returned by BackendServer.start(), kept to restore ecp.server after failure tests.
     */
    private String base;

    @Before
    public void server() {
        base = BackendServer.start();
        BackendServer.reset();
        openPage("remindMsg");
    }

    /** WebActivity gets 136 for the screen; the screen it starts is brought up (not yet idled). */
    private <T extends Activity> ActivityController<T> open136(Class<T> cls, String params) {
        // The message carries the class to start and its params; e.g. "7" for the list becomes
        // target 7 in the query and pkMember 7 in the add intent.
        JSONObject obj = new JSONObject();
        obj.put("class", cls.getName());
        obj.put("params", params);
        HandlerHelper.getInstance().sendMessage(true, 0, 136, obj);
        idle();
        Intent intent = nextStarted(activity);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // setup() starts the screen; the tests assert on the started intent first, while the built
        // controller is returned without idling.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<Map<String, String>> got(String path) {
        return BackendServer.requests(path);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listQueriesOnResumeAndRowButtonsEditAndDelete() throws Exception {
        // Right after setup the loading dialog is the latest dialog; it is captured before the
        // query completes and closes it.
        final MemoRemindActivity list = open136(MemoRemindActivity.class, "7").get();
        final Dialog loading = ShadowDialog.getLatestDialog();
        // The query runs asynchronously, so the test waits for the dialog to close, then checks
        // that it was dismissed rather than merely hidden.
        waitFor(() -> !loading.isShowing());
        assertTrue(shadowOf(loading).hasBeenDismissed());
        assertEquals("7", got("remindsettings/query").get(0).get("target"));
        assertEquals("用药提醒", text(list, R.id.view_title));
        assertEquals(View.VISIBLE, list.findViewById(R.id.view_back).getVisibility());
        SlideListView rows = list.findViewById(R.id.list_memo_reminds);
        ListViewSlideAdapter adapter = (ListViewSlideAdapter) rows.getAdapter();
        assertEquals(0, adapter.getCount());

        // The title's right picture opens the add screen with pkMember as an int and no data
        // extra; the edit path is the one that sets data.
        list.findViewById(R.id.view_right_picture).performClick();
        Intent add = nextStarted(list);
        assertEquals(AddRemindActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(7, add.getIntExtra("pkMember", 0));
        assertFalse(add.hasExtra("data"));

        // a row as the adapter draws it: slid left, it shows edit and delete
        Field items = ListViewSlideAdapter.class.getDeclaredField("memos");
        // memos is private and filled by reflection; the entry is a bare string, and the edit and
        // delete assertions below expect an empty data extra and id for it.
        items.setAccessible(true);
        ((List<String>) items.get(adapter)).add("row");
        adapter.notifyDataSetChanged();
        // Advances the looper so the list lays out the new row before its size is read.
        idleFor(20);
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The swipe starts 10 px inside the right edge at mid-row, and ten 20 px moves carry it
        // 200 px left before the lift.
        float y = row.getHeight() / 2f, x = rows.getWidth() - 10;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++)
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - 20 * k, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 200, y, 0));
        // After the lift, the row is scrolled by exactly the width of its second child, so the
        // edit and delete buttons are fully revealed.
        assertEquals(row.getChildAt(1).getWidth(), row.getScrollX());
        assertTrue(row.getScrollX() > 0);

        row.findViewById(R.id.memo_remind_edit).performClick();
        Intent edit = nextStarted(list);
        assertEquals(AddRemindActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(7, edit.getIntExtra("pkMember", 0));
        // The edit intent still carries pkMember, with data holding the row's serialized reminder,
        // empty here.
        assertEquals("", edit.getStringExtra("data"));

        // A delete posts and then re-queries the list, so a second query request marks the delete
        // as finished.
        row.findViewById(R.id.memo_remind_delete).performClick();
        waitFor(() -> got("remindsettings/query").size() == 2);
        assertEquals("", got("remindsettings/delete").get(0).get("pkRemindSettings"));
        assertEquals("删除数据成功", ShadowToast.getTextOfLatestToast());

        // With the server unreachable, the same delete must end in a failure toast; base is
        // restored even if the wait fails.
        System.setProperty("ecp.server", "http://127.0.0.1:1");
        try {
            row.findViewById(R.id.memo_remind_delete).performClick();
            waitFor(() -> "删除数据失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("删除数据失败", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("ecp.server", base);
        }
    }

    @Test
    public void addChecksFieldsPostsAndWritesTheCalendar() throws Exception {
        MemoRemindActivity list = open136(MemoRemindActivity.class, "7").get();
        list.findViewById(R.id.view_right_picture).performClick();
        final AddRemindActivity add = Robolectric.buildActivity(AddRemindActivity.class, nextStarted(list)).setup().get();
        assertEquals("添加提醒", text(add, R.id.view_title));
        View save = add.findViewById(R.id.view_right_txt);
        assertEquals("添加", ((TextView) save).getText().toString());
        Application app = RuntimeEnvironment.getApplication();

        // Saving checks fields in order: matter, name, repetition, then time; each toast appears
        // before the next field is filled.
        save.performClick();
        assertEquals("请选择事项", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.to_memo_remind_matter).performClick();
        // The matter popup lists four rows; the window dims to alpha 0.4 while it shows and
        // returns to 1 once a row is picked.
        LinearLayout rows = popupRows();
        assertEquals(4, rows.getChildCount());
        assertEquals(0.4f, add.getWindow().getAttributes().alpha, 0.01);
        assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.popup_item_icon).getVisibility());
        rows.getChildAt(0).performClick();
        assertEquals("用药", text(add, R.id.to_memo_remind_matter));
        assertEquals(1f, add.getWindow().getAttributes().alpha, 0.01);

        save.performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.memo_remind_name)).setText("降压药");
        ((TextView) add.findViewById(R.id.memo_remind_remark)).setText("饭后");
        save.performClick();
        assertEquals("请选择重复方式", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.to_memo_remind_repitition).performClick();
        // The repetition popup has two rows; picking the first row on reopening gives the daily
        // setting.
        rows = popupRows();
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();              // custom: a popup of its own, answering "value/label"
        popupRows().getChildAt(0).performClick();
        assertEquals("仅提醒一次", text(add, R.id.to_memo_remind_repitition));
        add.findViewById(R.id.to_memo_remind_repitition).performClick();
        popupRows().getChildAt(0).performClick();
        assertEquals("每天", text(add, R.id.to_memo_remind_repitition));

        save.performClick();
        assertEquals("请选择提醒时间", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.to_memo_remind_time).performClick();
        // Inside the latest dialog, the picker's first row holds the buttons and its second row
        // holds the wheels.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup wheels = (ViewGroup) picker.getChildAt(1);   // wheel + unit per column, no seconds
        // Ten children are five columns of wheel plus unit label, so wheel i sits at index 2*i.
        assertEquals(10, wheels.getChildCount());
        // The five values are year, month, day, hour and minute, giving 2030-01-02 08:30:00 with
        // seconds at zero.
        int[] values = {2030, 1, 2, 8, 30};
        for (int i = 0; i < values.length; i++)
            ((NumberPicker) wheels.getChildAt(2 * i)).setValue(values[i]);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();   // 确定
        assertEquals("2030-01-02 08:30:00", text(add, R.id.to_memo_remind_time));

        // One calendar with id 3 is registered for the Calendars URI, so the save writes its event
        // into calendar 3.
        RoboCursor calendars = new RoboCursor();                 // the device's calendar
        calendars.setColumnNames(Collections.singletonList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{3L}});
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        save.performClick();
        // The save request and the success toast can arrive in either order, so the wait covers
        // both.
        waitFor(() -> !got("remindsettings/save").isEmpty() && "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> saved = got("remindsettings/save").get(0);
        assertEquals("7", saved.get("target"));
        // The saved title joins the matter and the name with a hyphen.
        assertEquals("用药-降压药", saved.get("title"));
        assertEquals("EveryDay", saved.get("repeatInterval"));
        // The expected remindTime is that moment as epoch milliseconds, parsed in the JVM's
        // default time zone.
        long when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 08:30:00").getTime();
        assertEquals(String.valueOf(when), saved.get("remindTime"));
        assertTrue(add.isFinishing());

        // The first insert is the event and the second its reminder, which refers back to the
        // event through EVENT_ID.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
        ContentValues event = inserts.get(0).getContentValues();
        assertEquals("用药", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("饭后", event.getAsString(CalendarContract.Events.DESCRIPTION));
        // The daily setting is written to the calendar as the RRULE FREQ=DAILY.
        assertEquals("FREQ=DAILY", event.getAsString(CalendarContract.Events.RRULE));
        assertEquals(when, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(CalendarContract.Reminders.CONTENT_URI, inserts.get(1).getUri());   // its alarm
        assertEquals(1L, (long) inserts.get(1).getContentValues().getAsLong(CalendarContract.Reminders.EVENT_ID));
    }

    @Test
    public void addWithoutCalendarOrServerToastsFailure() throws Exception {
        ActivityController<MemoRemindActivity> c = open136(MemoRemindActivity.class, "7");
        c.get().findViewById(R.id.view_right_picture).performClick();
        AddRemindActivity add = Robolectric.buildActivity(AddRemindActivity.class, nextStarted(c.get())).setup().get();
        ((TextView) add.findViewById(R.id.to_memo_remind_matter)).setText("体检");
        ((TextView) add.findViewById(R.id.memo_remind_name)).setText("年检");
        ((TextView) add.findViewById(R.id.to_memo_remind_repitition)).setText("每天");
        ((TextView) add.findViewById(R.id.to_memo_remind_time)).setText("2030-01-02 08:30:00");
        System.setProperty("ecp.server", "http://127.0.0.1:1");
        try {
            add.findViewById(R.id.view_right_txt).performClick();
            // A failure toast appears during the click itself and the screen stays open; after
            // reset, a second failure toast arrives only once the looper runs.
            assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
            ShadowToast.reset();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("ecp.server", base);
        }
    }

    @Test
    public void detailShowsItsDataAcrossRecreation() {
        // The detail screen gets its fields as a JSON params string; after recreate() it must show
        // the same values with their prefixes.
        ActivityController<MemoRemindDetailActivity> c = open136(MemoRemindDetailActivity.class,
                "{\"name\":\"降压药\",\"time\":\"2030-01-02 08:30:00\",\"repitition\":\"每天\",\"other\":\"饭后\"}");
        c.recreate();
        MemoRemindDetailActivity detail = c.get();
        assertEquals("提醒详情", text(detail, R.id.view_title));
        assertEquals("降压药", text(detail, R.id.remind_detail_title));
        assertEquals("时间:2030-01-02 08:30:00", text(detail, R.id.remind_detail_time));
        assertEquals("重复:每天", text(detail, R.id.remind_detail_repitition));
        assertEquals("备注:饭后", text(detail, R.id.remind_detail_remark));
    }

    @Test
    public void slideRowShowsItsMemo() {
        // With no convertView and no parent, getView inflates a new row and fills its title from
        // the list entry.
        View row = new ListViewSlideAdapter(activity, Collections.singletonList("降压药")).getView(0, null, null);
        assertEquals("降压药", ((TextView) row.findViewById(R.id.memo_remind_title)).getText().toString());
    }

    // edit mode: a row's check stays with its reminder when its holder is reused for another row
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void editModeCheckStaysWithItsReminder() {
        List<MemoRemindBean> beans = new ArrayList<>();
        for (String name : new String[]{"降压药", "体检"}) {
            MemoRemindBean bean = new MemoRemindBean();
            bean.setRemindName(name);
            bean.setRemindTime("2030-01-02 08:30:00");
            beans.add(bean);
        }
        RecyclerView.Adapter adapter = new MemoRemindAdapter(activity, beans, null);
        ((MemoRemindAdapter) adapter).refresh(beans, true);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // One holder is bound to row 0, checked, then rebound to row 1: the check must stay stored
        // on the first bean, clear on the box, and come back when row 0 is bound again.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        CheckBox box = holder.itemView.findViewById(R.id.remind_checked_view);
        adapter.bindViewHolder(holder, 0);
        box.setChecked(true);
        adapter.bindViewHolder(holder, 1);
        assertTrue(beans.get(0).isChecked());
        assertFalse(box.isChecked());
        adapter.bindViewHolder(holder, 0);
        assertTrue(box.isChecked());
    }

    // the Service tab's reminders: the caller's list, changed and passed again, stays and shows
    @Test
    public void serviceRemindersKeepTheListPassedAgain() {
        List<RemindBean> beans = new ArrayList<>();
        MemorandumRemindAdapter adapter = new MemorandumRemindAdapter(activity, beans, null);
        // The bean is added to the list the adapter was built with, and that same list is then
        // passed to refresh.
        beans.add(GsonUtils.genObj("{\"title\":\"用药\",\"remindTime\":1893456000000}", RemindBean.class));
        adapter.refresh(beans);
        // After refresh, the caller's list still holds its one entry and the adapter reports one
        // item.
        assertEquals(1, beans.size());
        assertEquals(1, adapter.getItemCount());
    }

    private static LinearLayout popupRows() {
        // Takes the popup window most recently shown in the application, asserts that it is
        // showing, and returns its popup_list container, whose children are the choices.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop.getContentView().findViewById(R.id.popup_list);
    }
}
