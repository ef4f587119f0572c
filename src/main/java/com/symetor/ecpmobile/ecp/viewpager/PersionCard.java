/*
 * Contract for pagers whose pages are CardViews, so callers can reach a page's card by position.
 */
package com.symetor.ecpmobile.ecp.viewpager;

import android.support.v7.widget.CardView;

/**
 * A pager adapter of cards: the card shown at each position and the elevation the cards start
 * from.
 */
public interface PersionCard {

    float getBaseElevation();

    CardView getCardViewAt(int position);
}
