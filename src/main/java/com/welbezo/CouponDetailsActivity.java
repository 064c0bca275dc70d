/*
 * Shows one Coupon that arrives as a Parcelable intent extra, and builds a full-screen view that
 * depends on the coupon type. An image coupon shows its image, and tapping the image replaces it
 * with a WebView that opens the coupon URL. A web coupon loads that URL in a JavaScript-enabled
 * WebView straight away. A message coupon shows its text and is reported as opened through the
 * manager. Without a coupon the activity finishes at once; otherwise the action bar shows the
 * coupon name and an Up arrow that behaves like Back.
 */
package com.welbezo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbezo.rest.DrawableManager;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.logs.Log;

/**
 * Implements the click listener only for the image coupon, whose ImageView registers this activity
 * in onCreate.
 */
public class CouponDetailsActivity extends Activity implements View.OnClickListener{

    /**
     * Key under which the Coupon extra must be stored;
     * WelbeZoApplication.startCouponDetailActivity uses it when building the intent.
     */
    public static final String COUPON_OBJECT = "coupon_object";
    /**
     * Compared against mCoupon.type; a type matching none of these three sets no content view, so
     * only the action bar is configured.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_WEB = 2;
    public static final int TYPE_MESSAGE = 3;

    private WelbeZoManager mWelbeZoManager;
    private DrawableManager mDrawableManager;
    private Coupon mCoupon;
    private WebView mCouponWebView;
    private ImageView mCouponImageView;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWelbeZoManager = WelbeZoApplication.getWelbeZoManager(this);
        mDrawableManager = new DrawableManager();

        // The Coupon must arrive as a Parcelable extra under COUPON_OBJECT.
        // WelbeZoApplication.startCouponDetailActivity puts it there.
        mCoupon = getIntent().getParcelableExtra(COUPON_OBJECT);

        // finish() does not return, so the else branch is what keeps the rest of onCreate from
        // dereferencing a null coupon.
        if(mCoupon == null) {
        	finish();
        } else {
        	Log.i("CouponDetailsActivity", "Display coupon. Type id " + mCoupon.type + ", type as text , URL " +mCoupon.couponURL);

        	if(mCoupon.type == TYPE_IMAGE){
	            mCouponImageView = new ImageView(this);
	            mCouponImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	            // The tap handler replaces this image with a web page of the coupon URL.
	            mCouponImageView.setOnClickListener(this);
	            mDrawableManager.fetchDrawableOnThread(mCoupon.image, mCouponImageView);
	            setContentView(mCouponImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
	        } else if(mCoupon.type == TYPE_WEB) {
	            mCouponWebView = new WebView(this);
	            // A plain WebViewClient keeps link navigation inside this WebView instead of
	            // handing it to a browser app.
	            mCouponWebView.setWebViewClient(new WebViewClient());
	            mCouponWebView.setWebChromeClient(new WebChromeClient());
	            mCouponWebView.getSettings().setJavaScriptEnabled(true);
	            setContentView(mCouponWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
	            mCouponWebView.loadUrl(mCoupon.couponURL);
	
	        } else if(mCoupon.type == TYPE_MESSAGE) {
	            mTextView = new TextView(this);
	            mTextView.setText(mCoupon.message);
	            // Only the message type is marked opened here; image and web coupons are not
	            // reported in this class.
	            mWelbeZoManager.markAsOpened(mCoupon.couponId);
	            setContentView(mTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        }
	
	        // get action bar
	        ActionBar actionBar = getActionBar();
	        // Enabling Up / Back navigation
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        // do not display action bar home icon
	        actionBar.setDisplayShowHomeEnabled(false);
	        
	        // display action bar title
	        actionBar.setDisplayShowTitleEnabled(true);
	        // set title
	        actionBar.setTitle(mCoupon.name);
        }

    }

    /**
     * Handles only the Up arrow, as Back; any other item returns false so the framework may keep
     * dispatching it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        int menuId = item.getItemId();
        boolean result = false;

        switch (menuId) {
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;

        default:
            break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Builds the WebView the same way as the TYPE_WEB branch and swaps it in as the whole
        // content view, discarding the image.
        mCouponWebView = new WebView(this);
        mCouponWebView.setWebViewClient(new WebViewClient());
        mCouponWebView.setWebChromeClient(new WebChromeClient());
        mCouponWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mCouponWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCouponWebView.loadUrl(mCoupon.couponURL);
    }
}
