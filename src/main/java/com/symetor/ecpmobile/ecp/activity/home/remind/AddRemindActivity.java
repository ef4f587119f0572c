/*
 * Builds a reminder from a name, a remark and three picked values: the matter, the repeat rule and
 * the time. Matter and repeat come from bottom popups; the time comes from a date-time picker.
 * Saving checks the required fields in a fixed order. It then posts the reminder to the server
 * and, in the same click, adds a calendar event and stores a local record for it. The "data" extra
 * is only tested for emptiness, to choose between add and edit labels.
 */
package com.symetor.ecpmobile.ecp.activity.home.remind;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.symetor.ecpmobile.ecp.bean.BasicBean;
import com.symetor.ecpmobile.ecp.bean.MemoRemindBean;
import com.symetor.ecpmobile.ecp.utils.EventReminderUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ecp.view.CCBPopupWindow;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseFragmentActivity;
import com.symetor.ecpmobilecore.annotation.BundleType;
import com.symetor.ecpmobilecore.annotation.HABundle;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.util.CommHelper;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 功能简介：添加提醒事项
 */
@HALayout(layout = R.layout.activity_home_add_remind)
public class AddRemindActivity extends BaseFragmentActivity implements View.OnClickListener{
    private static final String TAG = "AddRemindActivity";
    @HAFindView(Id = R.id.memo_remind_name)
    EditText mEdtName;
    @HAFindView(Id = R.id.memo_remind_remark)
    EditText mEdtRemark;
    @HASetListener(Id = R.id.to_memo_remind_matter)
    TextView mToMatter;
    @HASetListener(Id = R.id.to_memo_remind_repitition)
    TextView mToRepitition;
    @HASetListener(Id = R.id.to_memo_remind_time)
    TextView mToTime;
    @HASetListener(Id = R.id.view_back)
    TextView mViewBack;
    @HAFindView(Id = R.id.view_title)
    TextView mViewTitle;
    @HASetListener(Id = R.id.view_right_txt)
    TextView mAddRemind;
    @HAFindView(Id = R.id.lin_memo_remind_activity)
    LinearLayout mLinMemoActivity;
    /**
     * The popup currently shown; each selection callback dismisses it through this field, so
     * showPopWindow assigns it before showing.
     */
    private PopupWindow mPopWindow;
    /**
     * Window attributes whose alpha dims the activity while a popup is open.
     */
    private WindowManager.LayoutParams params;
    /**
     * Member id passed in the bundle and sent as the "target" field of the save request.
     */
    @HABundle(name = "pkMember", type = BundleType.INT)
    private int pkMember;
    /**
     * Only its emptiness is checked: empty shows the add labels, anything else shows the edit
     * labels.
     */
    @HABundle(name = "data")
    private String data = "";
    /**
     * Four matter options, each an icon plus a title; the popup returns an index into this list.
     */
    private List<BasicBean> matterData = new ArrayList<>();
    /**
     * Two repeat options with no icon (0); in the popup, the last entry opens the custom repeat
     * popup.
     */
    private List<BasicBean> repititionData = new ArrayList<>();
    /**
     * Repeat value passed to the calendar event. It is either a picked entry's title or the part
     * before "/" from the custom popup, while the text view shows the part after it.
     */
    private String repititionValue;
    /**
     * Chosen time in epoch milliseconds, sent as remindTime.
     */
    private long toTime;

    /**
     * Selects which popup showPopWindow builds: 1 matter, 2 repeat, 3 custom repeat.
     */
    private int popwindowStyle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when a status bar mode is reported is the layout moved below the status bar and the
        // bar drawn white in light mode.
        if (StatusBarUtil.getSystemMode(this) != 0) {
            FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mLinMemoActivity.getLayoutParams();
            mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            mLinMemoActivity.setLayoutParams(mParams);
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(R.color.color_ffffff));
            StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.getSystemMode(this));
        }
        if (TextUtils.isEmpty(data)){
            mAddRemind.setText(getResources().getString(R.string.add));
            mViewTitle.setText(getResources().getString(R.string.add_remind));
        }else{
            mAddRemind.setText(getResources().getString(R.string.edit));
            mViewTitle.setText(getResources().getString(R.string.edit_remind));
        }
        mViewBack.setVisibility(View.VISIBLE);
        mAddRemind.setVisibility(View.VISIBLE);
        mAddRemind.setTextColor(getResources().getColor(R.color.color_FCA609));
        params = getWindow().getAttributes();
        // Indexes 0 to 3 are read directly, so the string array must hold at least four items.
        String [] values = getResources().getStringArray(R.array.memo_remind_matter);
        matterData.add(new BasicBean(R.drawable.remind_picture1,values[0]));
        matterData.add(new BasicBean(R.drawable.remind_picture2,values[1]));
        matterData.add(new BasicBean(R.drawable.remind_picture3,values[2]));
        matterData.add(new BasicBean(R.drawable.remind_picture4,values[3]));

        // Likewise, the repeat array must hold at least two items.
        values = getResources().getStringArray(R.array.memo_remind_repitition);
        repititionData.add(new BasicBean(0,values[0]));
        repititionData.add(new BasicBean(0,values[1]));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.to_memo_remind_matter://事项
                popwindowStyle = 1;
                showPopWindow();
                break;
            case R.id.to_memo_remind_repitition://重复
                popwindowStyle = 2;
                showPopWindow();
                break;
            case R.id.to_memo_remind_time://时间
                // Hides the soft keyboard first so it does not sit over the picker.
                CommHelper.hideKeyBord(this,mEdtRemark);
                // Year, month, day, hour and minute are shown, seconds are not. The picked date is
                // kept two ways: as formatted text for the label, calendar and local record, and
                // as milliseconds for the server.
                TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateStr = sdf.format(date);
                        toTime = date.getTime();
                        mToTime.setText(dateStr);
                    }
                }).setType(new boolean[]{true, true, true, true, true, false})
                        .setContentSize(15)
                        .isCyclic(true)
                        .isCenterLabel(true)
                        .build();
                // Opens the picker at the current time.
                pvTime.setDate(Calendar.getInstance());
                pvTime.show();
                break;
            case R.id.view_back://关闭页面
                finish();
                break;
            case R.id.view_right_txt:
                // Checks run in order (matter, name, repeat, time), and the first empty one shows
                // a toast and returns before any request is sent.
                Map<String, String> map = new HashMap<String, String>();
                map.put("target", pkMember + "");
                if (TextUtils.isEmpty(mToMatter.getText().toString())){
                    Toast.makeText(this,getString(R.string.please_add_matter),Toast.LENGTH_SHORT).show();
                    return;
                }else if (TextUtils.isEmpty(mEdtName.getText().toString())){
                    Toast.makeText(this,getString(R.string.please_add_name),Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    // Title joins matter and trimmed name with "-": matter "A" and name " B " give
                    // "A-B".
                    map.put("title", mToMatter.getText().toString() + "-" + mEdtName.getText().toString().trim());
                }
                if (TextUtils.isEmpty(mToRepitition.getText().toString())){
                    Toast.makeText(this,getString(R.string.please_add_repitition),Toast.LENGTH_SHORT).show();
                    return;
                }else if (mToRepitition.getText().toString().contains("每天")){
                    map.put("repeatInterval","EveryDay");
                }else if (mToRepitition.getText().toString().contains("仅提醒一次")){
                    map.put("repeatInterval","NoRepeat");
                }
                if (TextUtils.isEmpty(mToTime.getText().toString())){
                    Toast.makeText(this,getString(R.string.please_add_time),Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    map.put("remindTime", toTime + "");
                }
                // The post is asynchronous, so the calendar steps below run at once without
                // waiting for it. The server response and a successful calendar insert each call
                // finish().
                OkHttpHelper.getHelper().post(this, "https://app.example/home/api/remindsettings/save", map, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        Log.e(TAG,"save:" + e.toString());
                        Toast.makeText(AddRemindActivity.this,getString(R.string.add_failed),Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        Log.i(TAG,"save:" + s);
                        Toast.makeText(AddRemindActivity.this,getString(R.string.add_success),Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                EventReminderUtils utils = EventReminderUtils.getInstance();
                // A return of -1 means the calendar event was not created; then no local record is
                // written and a failure toast is shown.
                long eventId = EventReminderUtils.addCalendarEvent(AddRemindActivity.this, mToMatter.getText().toString(),repititionValue,
                        mEdtRemark.getText().toString(), mToTime.getText().toString());
                if (eventId != -1) {
                    MemoRemindBean bean = new MemoRemindBean();
                    bean.setEventId(eventId);
                    bean.setRemindStyle(mToMatter.getText().toString());
                    bean.setRemindName(mEdtName.getText().toString().trim());
                    bean.setRemindTime(mToTime.getText().toString());
                    bean.setRemindRepitition(mToRepitition.getText().toString());
                    bean.setRemindOther(mEdtRemark.getText().toString().trim());
                    utils.insertEvent(AddRemindActivity.this,bean);
                    finish();
                }else{
                    Toast.makeText(AddRemindActivity.this,getString(R.string.add_failed),Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 弹出pop选择事项、添加事项、重复
     */
    private void showPopWindow(){
        // The keyboard is hidden, then the window is dimmed to 0.4 alpha; the dismiss listener
        // below sets it back to 1.
        CommHelper.hideKeyBord(this,mEdtRemark);
        params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);
        if (popwindowStyle == 1){
            // The callback object is the Integer index of the picked matter.
            mPopWindow = CCBPopupWindow.getIntance(this, matterData, new CCBCallBack() {
                @Override
                public void callback(Object obj) {
                    mToMatter.setText(matterData.get(((Integer)obj).intValue()).getTitle());
                    mPopWindow.dismiss();
                }
            });
        }else if (popwindowStyle == 2 ){
            mPopWindow = CCBPopupWindow.getIntance(this, repititionData, new CCBCallBack() {
                @Override
                public void callback(Object obj) {
                    // The index arrives as an object and is compared as text against the last
                    // position; with the two entries loaded, index 1 matches. The current popup is
                    // dismissed before the custom popup opens, so its listener resets the alpha
                    // before the new popup dims the window again.
                    if (TextUtils.equals("" + (repititionData.size()-1),obj.toString())){ //自定义选项
                        mPopWindow.dismiss();
                        popwindowStyle = 3;
                        showPopWindow();
                    }else{
                        repititionValue = repititionData.get((Integer)obj).getTitle();
                        mToRepitition.setText(repititionData.get(((Integer)obj).intValue()).getTitle());
                        mPopWindow.dismiss();
                    }
                }
            });
        }else if (popwindowStyle == 3 ){
            // Passes no list; the callback is expected to return "value/label" text. For example,
            // "x/y" stores x as the repeat value and shows y. Any result that does not split into
            // exactly two parts is ignored, and the popup stays open.
            mPopWindow = CCBPopupWindow.getIntance(this, null, new CCBCallBack() {
                @Override
                public void callback(Object obj) {
                    String[] values = obj.toString().split("/");
                    if (values.length == 2){
                        repititionValue = values[0];
                        mToRepitition.setText(values[1]);
                        mPopWindow.dismiss();
                    }
                }
            });
        }
        // Shown at the bottom of the root layout; every popup, whichever style, gets the same
        // alpha-restoring dismiss listener.
        mPopWindow.showAtLocation(mLinMemoActivity, Gravity.BOTTOM, 0, 0);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

}
