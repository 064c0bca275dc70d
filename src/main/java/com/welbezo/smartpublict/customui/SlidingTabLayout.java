/*
 * Tab strip bound to a ViewPager. setViewPager builds one centred white TextView per adapter page,
 * wires taps to the pager and listens for page changes. Scroll callbacks store the current page
 * and fraction in mSelectedPosition and mSelectionOffset, and selection callbacks mark a tab
 * selected. onDraw reads both fields to paint an indicator bar along the bottom edge.
 * setDistributeEvenly has to be called before setViewPager, because the layout params are chosen
 * while the tabs are built.
 */
package com.welbezo.smartpublict.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal strip with one tab per page title of a ViewPager. Tapping a tab selects its page;
 * the selected tab is underlined in the colorizer's colour and the line follows the pager.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        /**
         * @return the colour resource id of the indicator under the tab at position
         */
        int getIndicatorColor(int position);
    }

    private final Paint mIndicatorPaint = new Paint();
    /**
     * Bar height in pixels: 3dp times the screen density, so 3 px at density 1 and 9 px at density
     * 3.
     */
    private final int mIndicatorHeight;
    private ViewPager mViewPager;
    private TabColorizer mTabColorizer;
    private boolean mDistributeEvenly;
    private int mSelectedPosition;
    /**
     * Fraction of the way from mSelectedPosition toward the next tab, from 0 up to below 1, as
     * ViewPager reports it while scrolling.
     */
    private float mSelectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this call the indicator would never be
        // painted.
        setWillNotDraw(false);
        mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Drops the tabs built for any earlier pager, so that calling this again does not add a
        // second set.
        removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mSelectedPosition = position;
                mSelectionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Even distribution gives each tab width 0 and weight 1, so the tabs share the strip
            // equally. Otherwise each tab is as wide as its text plus 16dp of padding on each
            // side.
            addView(tab, mDistributeEvenly ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page right away, since onPageSelected only fires on later
        // changes.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        mSelectedPosition = position;
        mSelectionOffset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(mSelectedPosition);
        // Nothing is drawn until a colorizer is set, or when the position has no tab, for example
        // with an empty adapter.
        if (tab == null || mTabColorizer == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(mSelectedPosition + 1);
        // Moves both edges toward the next tab by the offset. At 0.25, from a tab spanning 0–100
        // toward one spanning 100–250, the bar runs from 25 to 137.5. On the last tab there is no
        // next tab, so the bar stays put.
        if (mSelectionOffset > 0 && next != null) {
            left += mSelectionOffset * (next.getLeft() - left);
            right += mSelectionOffset * (next.getRight() - right);
        }
        // The colorizer's value is resolved through ContextCompat on every draw, so it must be a
        // valid colour resource id, not a raw colour.
        mIndicatorPaint.setColor(ContextCompat.getColor(getContext(), mTabColorizer.getIndicatorColor(mSelectedPosition)));
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
