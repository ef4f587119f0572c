/*
 * Supplies the pages of a ViewPager of relative cards: one card per RelativesMsgBean, plus a final
 * card that either asks the user to log in or offers to add an elder. mViews keeps one slot per
 * page so the PersionCard interface can hand out the CardView at a position. Each slot holds a
 * placeholder CardView until instantiateItem stores the inflated card, and destroyItem sets it to
 * null. Views removed by destroyItem are pooled in mViewList and reused by the next
 * instantiateItem. refresh rebuilds the beans and slots, then notifies the pager.
 */
package com.symetor.ecpmobile.ecp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.activity.home.health.HealthActivity;
import com.symetor.ecpmobile.ecp.bean.RelativesMsgBean;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ecp.viewpager.PersionCard;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;

public class PersionInfoCardAdapter extends PagerAdapter implements PersionCard {

    private Context mContext;
    /**
     * One slot per page, and its size is the page count: beans.size() + 1 for a non-empty list, 1
     * for an empty one.
     */
    private List<CardView> mViews = new ArrayList<>();
    /**
     * Pool of views removed by destroyItem; instantiateItem takes from its front before inflating
     * a new one.
     */
    private List<View> mViewList = new ArrayList<>();
    /**
     * Taken from the first card inflated and kept after that; it is 0 until then.
     */
    private float mBaseElevation;
    /**
     * The adapter's own list: entries are copied in by the constructor and refresh, so later
     * changes to the caller's list show up only after refresh.
     */
    private List<RelativesMsgBean> beans = new ArrayList<>();
    public PersionInfoCardAdapter(Context mContext, List<RelativesMsgBean> beans) {
        this.mContext = mContext;
        this.beans.clear();
        mViews.clear();
        // Null or empty input still gives one page, the login/add card, because position 0 equals
        // beans.size() of 0.
        if (beans == null || beans.size() == 0) {
            mViews.add(new CardView(mContext));
        } else {
            // With 3 relatives the loop runs for i = 0 to 3, giving 4 pages: positions 0 to 2 for
            // relatives and 3 for the add card.
            this.beans.addAll(beans);
            // one card per relative plus a trailing "add" card
            for (int i = 0; i <= beans.size(); i++) {
                mViews.add(new CardView(mContext));
            }

        }
    }
    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Can return a placeholder CardView, or null for a page destroyed since it was shown.
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View view;
        // A pooled view still carries state from its earlier page, so each branch below sets both
        // sections' visibility and the root click listener.
        if (mViewList.isEmpty()) {
            view = LayoutInflater.from(mContext).inflate(R.layout.recycler_add_and_login_card_message, container, false);
        } else {
            view = mViewList.remove(0);
        }
        // The position equal to beans.size() is always the last page, the login/add card.
        if (position == beans.size()) {
            view.findViewById(R.id.rel_add_and_login).setVisibility(View.VISIBLE);
            view.findViewById(R.id.frame_persion_info).setVisibility(View.GONE);
            // Drops a relative's click listener left on a pooled view.
            view.setOnClickListener(null);
            // The login prompt shows only when there are no relatives (a single page) and
            // loginStatus is false; otherwise the card shows the add-elder prompt, which opens the
            // barcode page.
            if (mViews.size() == 1 && !CommUtil.getStatus("loginStatus")) {
                TextView title = (TextView)view.findViewById(R.id.add_elder_message);
                TextView des = (TextView)view.findViewById(R.id.elder_message_des);

                title.setText(mContext.getResources().getString(R.string.please_login));
                des.setText(mContext.getResources().getString(R.string.child_login_des));

                // The click goes on the title text view, not on the whole card.
                view.findViewById(R.id.add_elder_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.startIntent2Activity(mContext, WebActivity.class, CommUtil.getWebParams("transfer", false,
                                "login", "{\"firstLoginFlag\":\"1\"}", 1));
                    }
                });
            } else {
                TextView title = (TextView)view.findViewById(R.id.add_elder_message);
                TextView des = (TextView)view.findViewById(R.id.elder_message_des);

                title.setText(mContext.getResources().getString(R.string.add_elder));
                des.setText(mContext.getResources().getString(R.string.add_elder_desc));

                view.findViewById(R.id.add_elder_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.startIntent2Activity(mContext, WebActivity.class, CommUtil.getWebParams("barcode", ""));
                    }
                });
            }
        } else {
            view.findViewById(R.id.rel_add_and_login).setVisibility(View.GONE);
            view.findViewById(R.id.frame_persion_info).setVisibility(View.VISIBLE);
            // Tapping a relative opens HealthActivity, whose bundle holds a "data" string with
            // JSON carrying pkMember and pkUser.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    JSONObject obj = new JSONObject();
                    // pkMember is stored in its string form.
                    obj.put("pkMember", ""+beans.get(position).getPkMember());
                    obj.put("pkUser", beans.get(position).getPkUser());
                    bundle.putString("data", obj.toString());
                    IntentHelper.startIntent2Activity(mContext, HealthActivity.class, bundle);
                }
            });
            ImageView pic = (ImageView)view.findViewById(R.id.health_persion_pic);
            TextView name = (TextView)view.findViewById(R.id.health_persion_name);
            TextView sex = (TextView)view.findViewById(R.id.health_persion_sex);
            TextView age = (TextView)view.findViewById(R.id.health_persion_age);
            TextView address = (TextView)view.findViewById(R.id.health_persion_address);
            // The name reads as name then nickname in parentheses: name A with nickname B gives
            // "A(B)", and either part is left out when null.
            StringBuilder nameSb = new StringBuilder();
            if(beans.get(position).getName()!=null){
                nameSb.append(beans.get(position).getName());
            }
            if(beans.get(position).getNickName()!=null){
                nameSb.append("(" + beans.get(position).getNickName() + ")");
            }
            name.setText(nameSb.toString());
            StringBuilder sexSb = new StringBuilder();
            // A null sex, an age of 0 and a null org name each show a "not set" text after the
            // label instead of a value.
            if (beans.get(position).getSex() != null) {
                sexSb.append("性别:" + beans.get(position).getSex());
            } else {
                sexSb.append("性别:暂未设置");
            }
            // The photo is requested by pkUser with both caches off, so each bind fetches it
            // again; the default avatar shows while loading and on failure.
            String photoUrl = "https://care-portal.example/home/api/attachment/userphoto/" + beans.get(position).getPkUser();
            Glide.with(mContext)
                    .load(photoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default)
                    .into(pic);
            sex.setText(sexSb.toString());
            StringBuilder ageSb = new StringBuilder();
            if (beans.get(position).getAge() == 0) {
                ageSb.append("年龄:暂未设置");
            } else {
                ageSb.append("年龄:" + beans.get(position).getAge());
            }
            age.setText(ageSb.toString());
            StringBuilder addressSb = new StringBuilder();
            if (beans.get(position).getSignUpOrgName() != null) {
                addressSb.append("入住机构:" + beans.get(position).getSignUpOrgName());
            } else {
                addressSb.append("入住机构:暂未入住");
            }
            address.setText(addressSb.toString());
        }




        // instantiateItem must add its view to the container, and the returned view is the key
        // that isViewFromObject compares against.
        container.addView(view);
        CardView cardView = (CardView) view.findViewById(R.id.cardView);

        // Only the first card's elevation is recorded; the max elevation is 8 times that, so a
        // base of 2 gives 16.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        cardView.setMaxCardElevation(mBaseElevation * 8);
        // Replaces the placeholder in this page's slot, so getCardViewAt returns the live card.
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page, pools its view for reuse and nulls its slot; any exception thrown here
        // is ignored.
        try {
            container.removeView((View) object);
            mViewList.add((View) object);
            mViews.set(position, null);
        } catch (Exception ex) {

        }

    }

    /**
     * Every page counts as changed, so after refresh the pager builds its pages again from the new
     * beans and fills their slots with the cards on screen.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Follows the constructor's slot rule: 2 relatives give 3 pages, and none gives 1.
     */
    public void refresh(List<RelativesMsgBean> beans){
        this.beans.clear();
        mViews.clear();


        if (beans == null || beans.size() == 0) {
            mViews.add(new CardView(mContext));
        } else {
            this.beans.addAll(beans);
            for (int i =0; i<=beans.size(); i++) {
                mViews.add(new CardView(mContext));
            }
        }
        notifyDataSetChanged();
    }
}
