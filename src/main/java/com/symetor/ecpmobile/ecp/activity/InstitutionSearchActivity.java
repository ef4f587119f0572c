/*
 * Shows a history of institution searches as tappable chips in a FlexBoxLayout. A search typed
 * into SearchTitleView, or a tap on a chip, is trimmed and stored through InstitutionSearchDao.
 * Each onResume first makes sure the cities.db database file exists, copying it from assets if it
 * is missing, and then reloads the chips from the stored history. The clear button empties both
 * the stored history and the chips. init also adjusts the status bar colour and the top margin
 * according to StatusBarUtil's system mode.
 */
package com.symetor.ecpmobile.ecp.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symetor.ecpmobile.ecp.db.InstitutionSearchDao;
import com.symetor.ecpmobile.ecp.utils.StatusBarUtil;
import com.symetor.ecpmobile.ecp.view.FlexBoxLayout;
import com.symetor.ecpmobile.ecp.view.SearchTitleView;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.BaseActivity;
import com.symetor.ecpmobilecore.annotation.HAFindView;
import com.symetor.ecpmobilecore.annotation.HALayout;
import com.symetor.ecpmobilecore.annotation.HASetListener;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.util.CommHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@HALayout(layout = R.layout.activity_institution_search)
public class InstitutionSearchActivity extends BaseActivity implements SearchTitleView.OnSearchListener, View.OnClickListener {
    @HAFindView(Id = R.id.institution_search_view)
    SearchTitleView searchView;
    @HAFindView(Id = R.id.flex_box)
    FlexBoxLayout flexBox;
    @HAFindView(Id = R.id.container)
    LinearLayout mContainer;
    @HASetListener(Id = R.id.img_clear)
    ImageView clearImg;

    @Override
    protected void init() {
        super.init();
        GlobalDataHelper.getInstance().addAty(this);

        // Mode 0 leaves the status bar alone; any other mode sets a white status bar. Modes other
        // than 2 also push the container down by the status bar height.
        int mode = StatusBarUtil.getSystemMode(this);
        if (mode != 0) {
            if (mode != 2) {
                //设置根节点 marginTop 值
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
                mParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0,0);
                mContainer.setLayoutParams(mParams);
            }
            CommHelper.setWindowStatusBarColor(this, getResources().getColor(R.color.color_ffffff));
        }

        searchView.setOnSearchListener(this);
        flexBox.setOnItemClickListener(new FlexBoxLayout.OnItemClickListener() {
            @Override
            public void onItemClick(String txt) {
                // A tapped chip takes the same path as a typed search, so it is stored again.
                onSearch(txt);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // History is reloaded on every resume, so entries added while away appear when the user
        // returns.
        getHistory();
    }

    @Override
    public void onSearch(String txt) {
        addToHistory(txt);

    }

    private void addToHistory(String txt) {
        // Input is trimmed first; empty or whitespace-only input stores nothing.
        String s = txt.trim();
        if (!TextUtils.isEmpty(s)){
            InstitutionSearchDao dao = new InstitutionSearchDao();
            dao.insetHistory(this, s);
        }

    }

    private void getHistory() {
        // Runs before every DAO read so that the database file is present when the query runs.
        checkDb();
        InstitutionSearchDao dao = new InstitutionSearchDao();
        List<String> history = dao.getHistory(this);
        flexBox.setList(history);
    }

    /**
     * 数据库文件不存在时从assets中复制
     */
    private void checkDb() {
        File dbFile = getDatabasePath("cities.db");
        // The copy happens only when the file is missing; an existing file is never overwritten.
        if (!dbFile.exists()) {
            BufferedOutputStream out = null;
            InputStream in = null;
            try {
                // Creates the databases directory, which may not exist yet on a fresh install.
                dbFile.getParentFile().mkdirs();
                 out  = new BufferedOutputStream(new FileOutputStream(dbFile));
                in = getAssets().open("cities.db");
                BufferedInputStream is = new BufferedInputStream(in);
                // Copies in 3 KB chunks; read returns -1 at end of stream, and only the len bytes
                // actually read are written.
                byte[] buf = new byte[3 * 1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                // Flushed before the close in finally. An IOException is logged and the partial file
                // removed, and history loading continues.
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                dbFile.delete();
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_clear:
                InstitutionSearchDao dao = new InstitutionSearchDao();
                // Clears the stored history and then the visible chips, so the screen matches the
                // stored state.
                dao.clearHistory(this);
                flexBox.clear();
                break;

                default:
                    break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addAty in init.
        GlobalDataHelper.getInstance().removeAty(this);
    }
}
