/*
 * Shows a horizontally paged banner of remotely loaded images, with a translucent bar at the
 * bottom holding the current title and one dot per page. Entries gathered in imageTitleBeanList
 * become pages only when commit runs. commit builds an ImageView and a dot per entry, installs a
 * pager adapter over that fixed list, and starts a main-thread Runnable that advances the page
 * every DELAY_MS. Every page change, by hand or by autoPlay, goes through showPage to update the
 * title and the dot colours. releaseResource stops the loop.
 */
package com.symetor.ecpmobile.ecp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.symetor.ecpmobile.ynt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner slideshow: one page per added image with its title below and a dot per page; pages
 * advance on their own every few seconds. Fill imageTitleBeanList through addImageTitle, then
 * call commit to build the pages.
 */
public class ImageSlideshow extends FrameLayout {

    private static final long DELAY_MS = 3000;

    /**
     * Public, and read directly by autoPlay and showPage. Entries added after commit have no page
     * until commit runs again.
     */
    public List<ImageTitleBean> imageTitleBeanList = new ArrayList<>();

    private ViewPager viewPager;
    private TextView titleView;
    private LinearLayout dotLayout;
    private OnItemClickListener onItemClickListener;
    /**
     * Bound to the main looper, so autoPlay changes the pager on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            int count = imageTitleBeanList.size();
            if (count > 1) {
                // Wraps around: with 3 pages, the item after page 2 is (2 + 1) % 3 = 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
                // Reposts itself on each tick. It stops only when removeCallbacks is called or the
                // list holds fewer than two entries.
                handler.postDelayed(this, DELAY_MS);
            }
        }
    };

    public ImageSlideshow(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(0x66000000);
        int pad = dp(8);
        bottom.setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        // Zero width with weight 1 lets the title take whatever space the dots leave, and the
        // single-line setting keeps it to one row.
        bottom.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        dotLayout = new LinearLayout(context);
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottom.addView(dotLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Fires for both swipes and autoPlay steps, so the title and dots always follow the shown
        // page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    public void addImageTitle(String imageUrl, String title, String detail, String jsonParam, boolean isRichText) {
        imageTitleBeanList.add(new ImageTitleBean(imageUrl, title, jsonParam));
    }

    /**
     * Looks up an entry by list index, the same index that onItemClick receives as its position.
     */
    public String getJsonParam(int position) {
        return imageTitleBeanList.get(position).jsonParam;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Builds the pages and dots from imageTitleBeanList and starts the auto-play.
     */
    public void commit() {
        // Pending ticks are cleared first, so calling commit again does not start a second loop.
        handler.removeCallbacks(autoPlay);
        final List<View> pages = new ArrayList<>();
        dotLayout.removeAllViews();
        for (int i = 0; i < imageTitleBeanList.size(); i++) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(imageTitleBeanList.get(i).imageUrl)
                    .placeholder(R.drawable.noimg2).error(R.drawable.noimg2).into(image);
            // Each click listener captures its own index and passes it on as the position.
            final int position = i;
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, position);
                }
            });
            pages.add(image);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotParams.leftMargin = dp(4);
            dotLayout.addView(dot, dotParams);
        }
        // A new adapter is created on every commit. The pages are built up front, so
        // instantiateItem only attaches an existing view and destroyItem detaches it for later
        // reuse.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Reads entry 0, so commit needs at least one added image.
        showPage(0);
        // A single page is never auto-advanced.
        if (pages.size() > 1) {
            handler.postDelayed(autoPlay, DELAY_MS);
        }
    }

    /**
     * Stops the auto-play.
     */
    public void releaseResource() {
        handler.removeCallbacks(autoPlay);
    }

    private void showPage(int position) {
        titleView.setText(imageTitleBeanList.get(position).title);
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            // A fresh oval is made for each dot on each call: the selected dot gets the highlight
            // colour and the rest get the plain one.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? 0xffff7700 : 0xffffffff);
            dotLayout.getChildAt(i).setBackground(shape);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels for this screen and truncates to an int: 6 dp at density 1.5 gives
        // 9 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ImageTitleBean {
        String imageUrl;
        String title;
        String jsonParam;

        ImageTitleBean(String imageUrl, String title, String jsonParam) {
            this.imageUrl = imageUrl;
            this.title = title;
            this.jsonParam = jsonParam;
        }
    }
}
