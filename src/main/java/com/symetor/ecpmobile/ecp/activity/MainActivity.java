/*
 * Hosts the app's four bottom tabs (home, finance, service, mine) as fragments stacked in one
 * container, with one shown and the rest hidden. onCreate reuses restored tab fragments or builds
 * new ones, adds them in one transaction, and picks the starting tab from a deep-link intent. The
 * finance tab exists only when the "show_finance" preference contains "1". Deep links with the
 * "ccbfteasyagedlife" scheme arrive through onCreate and onNewIntent, and dispatchPage routes them
 * to a tab, the health screen or a web page. onResume refreshes check-in data for a logged-in
 * member and opens a reminder carried in the "KEY_MESSAGE" extra.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.app.ECPMobileYNTAPP;
import com.symetor.ecpmobile.ecp.bean.InstatusMessageBean;
import com.symetor.ecpmobile.ecp.fragment.FinanceFragment;
import com.symetor.ecpmobile.ecp.fragment.HomeFragment;
import com.symetor.ecpmobile.ecp.fragment.MineFragment;
import com.symetor.ecpmobile.ecp.fragment.ServiceFragment;
import com.symetor.ecpmobile.ecp.pushmsg.HPushUtil;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.utils.DialogUtil;
import com.symetor.ecpmobile.ecp.utils.GsonUtils;
import com.symetor.ecpmobile.ecp.utils.OkHttpHelper;
import com.symetor.ecpmobile.ecp.view.CCBCallBack2;
import com.symetor.ecpmobile.ecp.view.LoadingDialog2;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilebase.PermissionUtil;
import com.symetor.ecpmobilecore.BaseFragmentActivity;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.db.SharedPreferencesHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.EnvironmentHelper;
import com.symetor.ecpmobilecore.util.FileHelper;
import com.symetor.ecpmobilecore.util.IntentHelper;
import com.google.gson.reflect.TypeToken;
import com.rallerex.android.push.api.PushManager;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

/**
 * The layout comes from HALayout, and views are bound through the HAFindView and HASetListener
 * fields. onClick handles the ids of the four HASetListener containers.
 */
@HALayout(layout = R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener{

    private static final String TAG = "MainActivity";

    @HAFindView(Id = R.id.fragmentContainer)
    private FrameLayout mFrameContainer;

    @HAFindView(Id = R.id.item_home_txt)
    private TextView mTxtHomeTitle;
    @HAFindView(Id = R.id.item_home_pic)
    private ImageView mImgHomePic;
    @HAFindView(Id = R.id.item_finance_txt)
    private TextView mTxtFinanceTitle;
    @HAFindView(Id = R.id.item_finance_pic)
    private ImageView mImgFinancePic;
    @HAFindView(Id = R.id.item_service_txt)
    private TextView mTxtServiceTitle;
    @HAFindView(Id = R.id.item_service_pic)
    private ImageView mImgServicePic;
    @HAFindView(Id = R.id.item_mine_txt)
    private TextView mTxtMineTitle;
    @HAFindView(Id = R.id.item_mine_pic)
    private ImageView mImgMinePic;

    /**
     * Tab containers. onClick switches on their ids, and dispatchPage calls performClick on them
     * so a deep link uses the same tab switching as a tap.
     */
    @HASetListener(Id = R.id.item_home)
    private LinearLayout mLinHome;
    @HASetListener(Id = R.id.item_finance)
    private LinearLayout mLinFinance;
    @HASetListener(Id = R.id.item_service)
    private LinearLayout mLinService;
    @HASetListener(Id = R.id.item_mine)
    private LinearLayout mLinMine;

    /**
     * One instance per tab, filled by restoredOr in onCreate. The onResume callback, handleMessage
     * and onClick call into mHomeFragment directly.
     */
    private HomeFragment mHomeFragment;
    private FinanceFragment mFinanceFragment;
    private ServiceFragment mServiceFragment;
    private MineFragment mMineFragment;

    /**
     * Each tag serves as the fragment tag read by restoredOr and showFragment and as the back
     * stack name in addFragments. A restored fragment is only found again if its tag stays the
     * same.
     */
    private final String homeTag = "home";
    private final String financeTag = "finance";
    private final String serviceTag = "service";
    private final String mineTag = "mine";


    /**
     * 初始化内容
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the global helper, and onDestroy removes it again.
        GlobalDataHelper.getInstance().addAty(this);
        // App initialization runs here only when both permissions are already granted.
        // WelcomeActivity.onResume calls the same init without any check.
        if (PermissionUtil.hasPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}))
            ECPMobileYNTAPP.getInstance().init();

        //保证状态栏与标题栏是一个整体
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Clears the translucent flags and lays content out behind the status bar, so
            // setStatusBarColor can make the bar transparent over the page header.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // After a recreation the fragment manager has brought back the tabs it held; those are kept.
        mHomeFragment = restoredOr(homeTag, new HomeFragment());
        mFinanceFragment = restoredOr(financeTag, new FinanceFragment());
        mServiceFragment = restoredOr(serviceTag, new ServiceFragment());
        mMineFragment = restoredOr(mineTag, new MineFragment());

        // The order of this list sets the tab indices: [home, finance, service, mine] with
        // finance, [home, service, mine] without it. getFragmentIndex shifts requested positions
        // to match.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(mHomeFragment);

        // The preference holds the raw response body that WelcomeActivity fetched. Any value
        // containing "1" enables the tab, and an unset preference hides it.
        if(SharedPreferencesHelper.getInstance().getString("show_finance","").contains("1")){
            fragments.add(mFinanceFragment);
            mLinFinance.setVisibility(View.VISIBLE);
        }else {
            mLinFinance.setVisibility(View.GONE);
        }
        fragments.add(mServiceFragment);
        fragments.add(mMineFragment);

        // -1 means the launch intent names no tab. Any other value is a position in the list
        // above.
        int index = getFragmentIndexFromIntent(getIntent());
        addFragments(fragments,index);
        // With no requested tab, home is highlighted and shown here. For a requested tab, the
        // toolbar is set later by the dispatch in dealIntent.
        if(index == -1){
            updateToolBar(0);
            showFragment(homeTag);
        }

        // Stores the package name and versionName in preferences. A failed package lookup only
        // skips the version.
        SharedPreferencesHelper.getInstance().put("applicationId", getPackageName());
        try {
            SharedPreferencesHelper.getInstance().put("versionName", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs last, so a launch deep link is dispatched after the tab fragments have been queued.
        dealIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push registration and the check-in query only run for a logged-in member with a
        // non-empty pkMember.
        if (!TextUtils.isEmpty(CommUtil.getString("pkMember")) && CommUtil.getStatus("loginStatus")) {
            // Push user registration needs READ_PHONE_STATE. Without it, the query below still
            // runs.
            if (PermissionUtil.hasPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE})) {
                PushManager.getInstance(this).registUser(CommUtil.getString("pkMember"));
            }
            Log.e(TAG, CommUtil.getString("pkMember"));

            Log.e(TAG, CommUtil.getString("pkUser"));

            Map<String, String> map = new HashMap<>();
            map.put("signUp.member.pkMember", CommUtil.getString("pkMember"));
            map.put("signUpService.signType", "FormalCheckIn");
            map.put("fetchProperties", "signUp.member.personalInfo.name,signUp.member.personalInfo.mobilePhone,signUp.servicePoint.name,signUp.servicePoint.pkServicePoint,signUp.servicePoint.organization.name,signUp.servicePoint.organization.pkOrganization,signUpService.bed.room.orgBuilding.name,signUpService.bed.room.orgBuilding.floors,signUpService.checkInDate,signUpService.endDate,signUpService.bed.room.orgBuilding.name,signUpService.bed.room.floors,signUpService.bed.room.roomType,signUpService.bed.room.code,signUpService.endDate,signUpService.checkInStatus.value");
            // Asks the server for the member's formal check-in records, limited to the listed
            // fetchProperties.
            OkHttpHelper.getHelper().get(this, "https://service.example/home/api/signup/querycheckinstatus", map, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    Log.e(TAG, "querycheckinstatus:" + e.toString());
                }

                @Override
                public void onResponse(String response, int id) {
                    Log.i(TAG, "querycheckinstatus:" + response);
                    // Parses a JSON array, and only its first record is read.
                    List<InstatusMessageBean> bean = GsonUtils.genObj(response, new TypeToken<List<InstatusMessageBean>>() {
                    });
                    // The organization name is stored under "intatus_name" only when every link of
                    // the chain is non-null. showHome runs after any successful response, but not
                    // on error.
                    if (bean != null && bean.size() > 0 && bean.get(0).getSignUp() != null
                            && bean.get(0).getSignUp().getServicePoint() != null
                            && bean.get(0).getSignUp().getServicePoint().getOrganization() != null)
                        GlobalDataHelper.getInstance().put("intatus_name", bean.get(0).getSignUp().getServicePoint().getOrganization().getName());
                    mHomeFragment.showHome();
                }
            });
        }
        // Set on every resume, whether or not a member is logged in.
        GlobalDataHelper.getInstance().put("app_status", "1");
        // The extra is JSON whose "detail" field is itself a JSON string holding "id". Example:
        // {"detail":"{\"id\":\"42\"}"} opens the remindDetail web page with
        // {"pkRemindMessage":"42"}.
        String msg = getIntent().getStringExtra("KEY_MESSAGE");
        if (!TextUtils.isEmpty(msg)) {
            try {
                String detail = new JSONObject(msg).getString("detail");
                String id = new JSONObject(detail).getString("id");
                if (!TextUtils.isEmpty(id)) {
                    JSONObject remindParams = new JSONObject();
                    remindParams.put("pkRemindMessage", id);
                    IntentHelper.startIntent2Activity(this, WebActivity.class, CommUtil.getWebParams("remindDetail", remindParams.toString()));
                }
            } catch (Exception e) {
                // Malformed JSON or an absent key is only logged, and no page opens.
                Log.e(TAG, e.toString());
            }
            // Replacing the intent consumes the message, so the next onResume does not open the
            // same reminder again. This also happens when parsing failed.
            setIntent(new Intent());
        }
    }

    /**
     * Resets all four tabs to the gray text and normal icons, then highlights only selectIndex: 0
     * home, 1 finance, 2 service, 3 mine. These are fixed positions, unlike the list indices built
     * in onCreate. Any other value leaves every tab unselected.
     */
    private void updateToolBar(int selectIndex){
        mTxtHomeTitle.setTextColor(0xff999999);
        mImgHomePic.setImageResource(R.drawable.home_normal);
        mTxtFinanceTitle.setTextColor(0xff999999);
        mImgFinancePic.setImageResource(R.drawable.finance_normal);
        mTxtServiceTitle.setTextColor(0xff999999);
        mImgServicePic.setImageResource(R.drawable.relative_unselected);
        mTxtMineTitle.setTextColor(0xff999999);
        mImgMinePic.setImageResource(R.drawable.mine_normal);

        if(selectIndex == 0){
            mTxtHomeTitle.setTextColor(0xffff7700);
            mImgHomePic.setImageResource(R.drawable.home_selected);
        }else if(selectIndex == 1){
            mTxtFinanceTitle.setTextColor(0xffff7700);
            mImgFinancePic.setImageResource(R.drawable.finance_selected);
        }else if(selectIndex == 2){
            mTxtServiceTitle.setTextColor(0xffff7700);
            mImgServicePic.setImageResource(R.drawable.relative_selected);
        }else if(selectIndex == 3){
            mTxtMineTitle.setTextColor(0xffff7700);
            mImgMinePic.setImageResource(R.drawable.mine_selected);
        }
    }

    /**
     * Adds all tab fragments in one transaction, but only while the back stack is empty. After a
     * recreation the restored back stack makes this a no-op, and the restored fragments keep their
     * state. index picks the entry of fragments to show, and -1 shows home.
     */
    private void addFragments(List<Fragment> fragments, int index){
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount()<=0) {
            //添加新的fragment
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(homeTag);
            transaction.add(R.id.fragmentContainer,mHomeFragment, homeTag);
            transaction.addToBackStack(serviceTag);
            transaction.add(R.id.fragmentContainer,mServiceFragment, serviceTag);

            // Uses the same preference test as onCreate, so this transaction and the fragments
            // list hold the same set of tabs.
            if(SharedPreferencesHelper.getInstance().getString("show_finance","").contains("1")){
                transaction.addToBackStack(financeTag);
                transaction.add(R.id.fragmentContainer,mFinanceFragment, financeTag);
            }
            transaction.addToBackStack(mineTag);
            transaction.add(R.id.fragmentContainer,mMineFragment, mineTag);

            // Example: index 1 with finance enabled shows mFinanceFragment and hides home, service
            // and mine.
            if(index == -1){
                transaction.show(mHomeFragment);
                transaction.hide(mServiceFragment);
                if(SharedPreferencesHelper.getInstance().getString("show_finance","").contains("1")) {
                    transaction.hide(mFinanceFragment);
                }
                transaction.hide(mMineFragment);
            }else {
                for(int i=0;i<fragments.size();i++){
                    if(i==index){
                        transaction.show(fragments.get(i));
                    }else {
                        transaction.hide(fragments.get(i));
                    }

                }
            }
            // commit is asynchronous, so the fragments attach when the manager executes the
            // transaction.
            transaction.commit();
        }
    }

    /** The tab fragment the fragment manager restored under tag, else fresh. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T restoredOr(String tag, T fresh) {
        // The unchecked cast relies on each tag only ever being used for one fragment class.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
        return restored != null ? (T) restored : fresh;
    }

    /**
     * Shows the fragment whose tag equals fragmentName and hides every other fragment the manager
     * holds, so an unknown tag hides all of them. Does nothing while the manager holds no
     * fragments.
     */
    private void showFragment(String fragmentName){
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> list = manager.getFragments();
        if(list!=null && list.size()!=0) {
            FragmentTransaction transaction = manager.beginTransaction();
            for (Fragment item : list) {
                if(TextUtils.equals(item.getTag(), fragmentName)) {
                    transaction.show(item);
                }else {
                    transaction.hide(item);
                }
            }
            // Allowing state loss lets this run from onNewIntent or a click after the state has
            // been saved. The cost is that the change may not survive a restore.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Codes 123 and 124 pass msg.obj as a JSONObject to HPushUtil register and unregister. Code
     * 137 passes it as a CCBCallBack2 to CommUtil.logout. Code 122 returns to the home tab and
     * opens the login web page, and 118 finishes the activity. msg.obj must have the type each
     * case casts to, and other codes are ignored.
     */
    @Override
    public void handleMessage(Message msg, boolean isLoading) {
        switch (msg.what) {
            case 123:
                HPushUtil.getInstance().register(this, (JSONObject) msg.obj);
                break;
            case 124:
                HPushUtil.getInstance().unregister(this, (JSONObject) msg.obj);
                break;
            case 137:
                //注销特殊处理
                CommUtil.logout(this, (CCBCallBack2) msg.obj);
                break;
            case 122:
                mHomeFragment.initData();
                updateToolBar(0);
                showFragment(homeTag);
                IntentHelper.startIntent2Activity(this, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                break;
            case 118:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * setIntent makes later onResume calls see this intent's KEY_MESSAGE extra, and dealIntent
     * then dispatches any deep link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        dealIntent(intent);
    }



    /**
     * Home reloads its data on every selection, while the other tabs only switch. The finance
     * container is GONE when that tab is disabled, and dispatchPage only clicks it when enabled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_home:
                mHomeFragment.initData();
                updateToolBar(0);
                showFragment(homeTag);
                break;
            case R.id.item_finance:
                updateToolBar(1);
                showFragment(financeTag);
                break;
            case R.id.item_service:
                updateToolBar(2);
                showFragment(serviceTag);
                break;
            case R.id.item_mine:
                updateToolBar(3);
                showFragment(mineTag);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared loading dialog for this activity and unregisters the activity added
        // in onCreate.
        LoadingDialog2.getInstance(this).dismiss();
        GlobalDataHelper.getInstance().removeAty(this);
    }

    /**
     * Back never pops tabs or closes just this activity; it asks whether to quit instead. Only the
     * positive button deletes the app temp directory and shuts the app down, and the other button
     * just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        DialogUtil.getInstance(this).showConfirmOrCancel(this, "提示", "您确定退出应用?", "取消", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    FileHelper.deleteFile(EnvironmentHelper.getAppTmpDir());
                    IntentHelper.ShutDownAPP();
                }
            }
        });
    }

    /**
     * Acts only on ACTION_VIEW intents whose scheme matches case-insensitively and whose URI has a
     * host. Anything else is ignored.
     */
    private void dealIntent(Intent intent) {
        if (intent != null) {
            String scheme = intent.getScheme();
            if ("ccbfteasyagedlife".equalsIgnoreCase(scheme)) {
                String action = intent.getAction();
                if (Intent.ACTION_VIEW.equals(action)) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        String dest = uri.getHost();
                        if (dest != null) {
                            // Sets first_in_app to true the first time a deep link arrives, and
                            // later links leave it unchanged.
                            if (!SharedPreferencesHelper.getInstance().getBoolean("first_in_app", false)) {
                                SharedPreferencesHelper.getInstance().put("first_in_app", true);
                            }
                            dispatchPage(uri);
                        }
                    }
                }
            }
        }
    }

    /**
     * 页面分发
     */
    private void dispatchPage(Uri uri) {
        // dest is non-null here because dealIntent checks the host before calling.
        String dest = uri.getHost();

        switch (dest) {
            case "mainTab1":

                updateToolBar(0);
                showFragment(homeTag);
                break;
            case "mainTab2":
                // Without the finance tab, mainTab2 falls back to home.
                if(SharedPreferencesHelper.getInstance().getString("show_finance","").contains("1")) {
                    mLinFinance.performClick();
                }else {
                    updateToolBar(0);
                    showFragment(homeTag);
                }
                break;
            case "mainTab3":
                // performClick goes through onClick, so the toolbar and the visible fragment
                // change together.
                mLinService.performClick();
                break;
            case "mainTab4":
                mLinMine.performClick();
                break;
            case "mainTab5":
                // When logged out, mainTab5 opens the login web page. Otherwise HealthActivity
                // gets a "data" JSON holding pkMember and pkUser.
                if (!CommUtil.getStatus("loginStatus")) {
                    IntentHelper.startIntent2Activity(this, WebActivity.class, CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
                } else {
                    Bundle bundle = new Bundle();
                    JSONObject obj = new JSONObject();
                    obj.put("pkMember", CommUtil.getString("pkMember"));
                    obj.put("pkUser", CommUtil.getString("pkUser"));
                    bundle.putString("data", obj.toString());
                    IntentHelper.startIntent2Activity(this, HealthActivity.class, bundle);
                }
                break;
            default:
                // Any other host becomes the web page name, with every query parameter copied into
                // a JSON object. Example: host news with query id=5 calls getWebParams("news",
                // "{\"id\":\"5\"}").
                Set<String> names = uri.getQueryParameterNames();
                JSONObject parameterJson = new JSONObject();
                for (String key : names) {
                    if (key != null) {
                        String value = uri.getQueryParameter(key);
                        parameterJson.put(key, value);
                    }
                }
                IntentHelper.startIntent2Activity(this, WebActivity.class, CommUtil.getWebParams(dest, parameterJson.toString()));
                break;
        }
    }

    /**
     * Maps a deep-link host to a position in the onCreate fragment list, without the action check
     * that dealIntent makes. mainTab5 and any other host give -1.
     */
    private int getFragmentIndexFromIntent(Intent intent){
        int index = -1;
        if (intent != null) {
            String scheme = intent.getScheme();
            if ("ccbfteasyagedlife".equalsIgnoreCase(scheme)) {
                Uri uri = intent.getData();
                if (uri != null && uri.getHost() != null) {
                    String dest = uri.getHost();
                    switch (dest) {
                        case "mainTab1":
                            index = 0;
                            break;
                        case "mainTab2":
                            index = getFragmentIndex(1);
                            break;
                        case "mainTab3":
                            index = getFragmentIndex(2);
                            break;
                        case "mainTab4":
                            index = getFragmentIndex(3);
                            break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Moves a fixed tab position down by one when finance is hidden, because the list then lacks
     * that entry. Example: mainTab3 gives getFragmentIndex(2), which is 2 with finance and 1
     * without, and both point at the service fragment. mainTab2 without finance gives 0, which is
     * home.
     */
    private int getFragmentIndex(int preIndex){
        if(!SharedPreferencesHelper.getInstance().getString("show_finance","").contains("1")) {
            return --preIndex;
        }
        return preIndex;
    }
}
