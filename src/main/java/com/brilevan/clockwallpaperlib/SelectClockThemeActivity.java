/*
 * Runs the clock theme picker screen, in which the previous and next buttons move through themes
 * shown in the SelectClockView and the select button either saves the shown theme and closes the
 * screen or starts an in-app purchase through BillingService. On create, setupBilling asks the
 * service whether billing is supported. Answers arrive in BillingResponseListener on the UI thread
 * through mHandler; a positive answer shows paid themes, restores transactions on first use and
 * refreshes the buttons. updateButtons works out every button state from the view's position and
 * mProductStateTracker, and it runs after each click, each finished theme switch and each billing
 * callback. Clicks and purchase outcomes are also reported as analytics events.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.Theme;

public class SelectClockThemeActivity extends Activity
  implements View.OnClickListener, ClockSelectionTheme.OnSwitchFinishedListener {

  private static final String TAG = "clock_activity";
  
  private SelectClockView mView;
  
  private View mPrevButton, mNextButton;
  private Button mSelectButton;
  private GoogleAnalyticsTracker mAnalyticsTracker;
  
  private Typeface mDefaultTypeface, mBoldTypeface;
  
  /**
   * Stays false until onBillingSupported(true) arrives, so until then paid themes are handled as
   * not buyable.
   */
  private boolean mIsBillingSupported;
  /**
   * Built with the activity when the field is set up, and the same instance is handed to the view
   * in onCreate, so the buttons and the view read one record of product states.
   */
  private final BillingProductStateManager mProductStateTracker = new BillingProductStateManager(this);
  private Handler mHandler;
  
  /**
   * Derives all three buttons from the current view position. For example, with billing supported
   * at a paid theme that is neither purchased nor pending, the select button reads "buy", is bold
   * and enabled; while a purchase is pending it reads "purchasing" and is disabled; without
   * billing support at a paid theme it reads "select" and is disabled.
   */
  private void updateButtons() {
    mPrevButton.setEnabled(!mView.isAtFirstTheme());
    mNextButton.setEnabled(!mView.isAtLastTheme());
    int selBtnTextResId;
    boolean enableSelectBtn;
    boolean isBuyButton = false;
    boolean isAtPurchaseableTheme = mView.isAtPurchaseableTheme();
    if (mIsBillingSupported && isAtPurchaseableTheme) {
      String productId = mView.getSelectedProductId();
      if (mProductStateTracker.isPurchased(productId)) {
        Log.d(TAG, "note: current item is purchased. good :)");
        selBtnTextResId = R.string.select_button;
        enableSelectBtn = true;
      } else if (mProductStateTracker.isTransactionPending(productId)) {
        selBtnTextResId = R.string.purchasing_button;
        enableSelectBtn = false;
      } else {
        selBtnTextResId = R.string.buy_button;
        enableSelectBtn = true;
        isBuyButton = true;
      }
    } else {
      selBtnTextResId = R.string.select_button;
      enableSelectBtn = !isAtPurchaseableTheme; // if we're at purchaseable theme, we can't select anthing
    }
    
    // Bold is used only for the buy label; every other state restores the typeface the button had
    // on creation.
    mSelectButton.setTypeface(isBuyButton ? mBoldTypeface : mDefaultTypeface);
    mSelectButton.setText(selBtnTextResId);
    mSelectButton.setEnabled(enableSelectBtn);
    
    updatePurchaseStateViews();
  }

  /** setup global vars related to in-app billing. */
  private void setupBilling() {
    // this'll allow us to receive callbacks on UI thread
    mHandler = new Handler();
    
    // mHandler must already be assigned here, because the listener's constructor passes it to its
    // superclass to deliver callbacks on the UI thread.
    mResponseListener = new BillingResponseListener();
    MarketResponseHandler.registerResponseListener(mResponseListener);
    
    // ask the billing service on whether in-app billing is supported on this device
    Intent checkInAppBilling = new Intent(BillingService.ACTION_CHECK_BILLING_SUPPORT);
    // The explicit class routes the action to BillingService inside this app.
    checkInAppBilling.setClass(this, BillingService.class);
    startService(checkInAppBilling);
  }
  
  public String getAnalyticsId() {
    return getResources().getString(R.string.google_analytics_id);
  }
  
  protected void	onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	setContentView(R.layout.select_clock);
  	mView = findViewById(R.id.render_view);
  	mView.setOnSwitchFinishedListener(this);
  	mView.setBillingProductStateManager(mProductStateTracker);
  	   
  	mPrevButton = findViewById(R.id.prev_button);
  	mPrevButton.setOnClickListener(this);
  	mNextButton = findViewById(R.id.next_button);
  	mNextButton.setOnClickListener(this);
  	mSelectButton = findViewById(R.id.select_button);
  	mSelectButton.setOnClickListener(this);
  	// Saved before anything changes the typeface, so updateButtons can switch back from bold.
  	mDefaultTypeface = mSelectButton.getTypeface();
  	mBoldTypeface = Typeface.DEFAULT_BOLD;
  	
  	setupBilling();
  	// Runs before any billing answer, so a paid theme at this point shows a disabled select
  	// button.
  	updateButtons();
  	
  	   
  	mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
  	mAnalyticsTracker.start(getAnalyticsId(), this);
  	mAnalyticsTracker.trackPageView("/selectClockScreen");
  }
  
  protected void onStop() {
    // The tracker is only set at the end of onCreate, so it is checked before queued events are
    // dispatched.
    if (mAnalyticsTracker != null) { 
      mAnalyticsTracker.dispatch();
    }
    super.onStop();
  }
  
  protected void onDestroy() {
  	// Stops the renderer thread and frees theme resources before the billing service is stopped.
  	mView.releaseThemeResources();
  	Intent intent = new Intent(this, BillingService.class);
  	stopService(intent);
  	
  	super.onDestroy();
  }
  
  /**
   * Forwards down, move and up events to the renderer in content-frame coordinates: the raw screen
   * position minus the content view's left and top. For example, rawY 300 with a content top of 75
   * gives y 225. Other actions are ignored.
   */
  public boolean onTouchEvent(MotionEvent event) {
  	int action = event.getAction();
  	if( action == MotionEvent.ACTION_MOVE ||
  		action == MotionEvent.ACTION_DOWN ||
  		action == MotionEvent.ACTION_UP ) {
  		float x = event.getRawX();
  		float y = event.getRawY();
  		View windowFrame = findViewById(android.R.id.content);
  		if( windowFrame != null ) {
  		  x -= windowFrame.getLeft();
  		  y -= windowFrame.getTop();
  		}
  		if( action == MotionEvent.ACTION_DOWN ) {
  		  mView.getRenderer().processTouchDown(x,y);
  		} else if( action == MotionEvent.ACTION_MOVE ) {
  		  mView.getRenderer().processTouchMove(x,y);
  		} else if( action == MotionEvent.ACTION_UP ) {
  		  mView.getRenderer().processTouchUp(x,y);
  		}
  	}
  	return false;
  }

  /**
   * sender stays null for any view other than the three buttons, and then no analytics event is
   * sent.
   */
  public void onClick(View view) {
    String sender = null;
    String buyingProductId = null;
    int selectedThemeIndex = -1;
    boolean finishNeeded = false;
    if (view == mPrevButton) {
      mView.onPrevPressed();
      sender = "PreviousButton";
    } else if (view == mNextButton) {
      mView.onNextPressed();
      sender = "NextButton";
    } else if (view == mSelectButton) {
      // check whether we're 'select' or 'buy'
      if (mIsBillingSupported && mView.isAtPurchaseableTheme()) {
        String productId = mView.getSelectedProductId();
        // A purchase starts only for a non-empty product id that is neither purchased nor pending;
        // in every other case the click falls through to a plain select.
        if (!TextUtils.isEmpty(productId) && 
            !mProductStateTracker.isPurchased(productId) && 
            !mProductStateTracker.isTransactionPending(productId)) 
        {
          buyingProductId = productId;
        }
      }
      
      if (buyingProductId != null) {
        sender = "BuyButton";
        // initiate purchase process
        Intent intent = new Intent(BillingService.ACTION_INITIATE_PURCHASE);
        intent.setClass(this, BillingService.class);
        intent.putExtra(BillingService.EXTRA_PRODUCT_ID, buyingProductId);
        startService(intent);
      } else {
        // Returns -1 when the view has no current theme, and then no ClockThemeSelected event is
        // sent.
        selectedThemeIndex = mView.onSelectPressed();
        sender = "SelectButton";
        finishNeeded = true;
      }
    }
    
    // Runs before finish so a started purchase shows its pending state at once.
    updateButtons();
    if (mAnalyticsTracker != null && sender != null) {
      mAnalyticsTracker.trackEvent("Themes", "ClockThemeButtonClicked", sender, 0);
      if (selectedThemeIndex != -1) {
        mAnalyticsTracker.trackEvent("Themes", "ClockThemeSelected",
            Integer.toString(selectedThemeIndex +1) /* one-based index */, 0);
      }
      if (buyingProductId != null) {
        mAnalyticsTracker.trackEvent("Billing", 
            "PurchaseInitiated", buyingProductId, 0);
      }
    }

    // Comes after the analytics calls so the select events are recorded before the activity
    // closes; they are dispatched in onStop.
    if (finishNeeded) {
      finish();
    }
  }

  public void onSwitchFinished() {
    updateButtons();
  }
  
  private BillingResponseListener mResponseListener;
  
  private class BillingResponseListener extends MarketResponseHandler.OnResponseListener {
    public BillingResponseListener() {
      super(SelectClockThemeActivity.this, mHandler);
    }
    
    @Override
    public void onBillingSupported(boolean supported) {
      // Only a positive answer changes the theme list; an unsupported answer just leaves paid
      // themes hidden.
      mIsBillingSupported = supported;
      Log.d(TAG, "billing is " + (mIsBillingSupported ? "supported" : "UNSUPPORTED"));
      if (mIsBillingSupported) {
        // enable paid items
        ThemeManager.getInstance().setIncludePurchaseableThemes(true);
        // The view must reload its theme list after paid themes are included, before the buttons
        // are recomputed against it.
        mView.onThemeConfigurationUpdated();
        runRestoreTransactionsIfNeeded();
        updateButtons();
      }
    }

    @Override
    public void onRequestPurchaseResponse(String productId, long requestId, BillingService.ResponseCode responseCode) {
      // the request made the product pending, an error response ended that
      updateButtons();
      // for tracking, we only care of failed responses
      // positive responses are already handled in onPurchaseStateChange()
      if (mAnalyticsTracker != null && responseCode != BillingService.ResponseCode.RESULT_OK) {
        mAnalyticsTracker.trackEvent("Billing", 
            "PurchaseRequestErrorResponse",
            responseCode.toString(), 
            /* value= */ 0);
      }
    }
    
    @Override
    public void onPurchaseStateChange(String orderId, String productId, BillingService.PurchaseState purchaseState, 
                                      long purchaseTime, String developerPayload) {
      Log.d(TAG, "product purchase state changed! productId=" + productId + ", state=" + purchaseState);
      // The new state is recorded before updateButtons so the label reflects it, for example
      // turning "purchasing" into "select" once PURCHASED arrives.
      mProductStateTracker.recordProductStateChange(productId, purchaseState);
      updateButtons();
      
      if (BillingService.PurchaseState.REFUNDED.equals(purchaseState)) {
        processRefund(productId);
      }
      
      if (mAnalyticsTracker != null) {
        if (BillingService.PurchaseState.PURCHASED.equals(purchaseState)) {
          mAnalyticsTracker.trackEvent("Billing", 
              "PurchaseSuccess", productId, /* value= */ 0);
        } else if (BillingService.PurchaseState.REFUNDED.equals(purchaseState)) {
          mAnalyticsTracker.trackEvent("Billing", 
              "PurchaseRefunded", productId, /* value= */ 0);
        } else if (BillingService.PurchaseState.CANCELED.equals(purchaseState)) {
          mAnalyticsTracker.trackEvent("Billing", 
              "PurchaseCanceled", productId, /* value= */ 0);
        }
      }
    }
  }
  
  private void updatePurchaseStateViews() {
    mView.onPurchaseStateChange();
  }
  
  /**
   * Restores transactions once per preferences store: the flag defaults to true, and it is written
   * false before the request is sent, so later starts skip the request even if this one fails.
   */
  private void runRestoreTransactionsIfNeeded() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean isFirstBillingStart = preferences.getBoolean(ClockWallpaperPreferencesActivity.KEY_BILLING_FIRST_START, true);
    if (isFirstBillingStart) {
      // first time, ask the billing service to restore all transactions
      
      // remember restore status in preferences
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(ClockWallpaperPreferencesActivity.KEY_BILLING_FIRST_START, false);
      editor.commit();
      
      Log.d(TAG, "billing first start detected, asking to restore transactions");
      Intent intent = new Intent(BillingService.ACTION_RESTORE_TRANSACTIONS);
      intent.setClass(this, BillingService.class);
      startService(intent);
    }
  }

  /**
   * Resets the stored clock theme to the default only when the stored theme uses the refunded
   * product id. While paid themes are hidden, getClockTheme returns null for a paid theme, and
   * then nothing is reset.
   */
  private void processRefund(String productId) {
    // we're interested only in existing selected theme id, 
    // that uses productId, which is being refunded.
    // this case we reset theme to default.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String selectedThemeId = preferences.getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null);
    // The null check is needed because looking a theme up by a null id throws
    // IllegalArgumentException.
    Theme selectedTheme = selectedThemeId != null ? ThemeManager.getInstance().getClockTheme(selectedThemeId) : null;
    if (selectedTheme != null && productId.equals(selectedTheme.getProductId())) {
        Log.d(TAG, "clock id=" + productId + " was refunded, stop using it, reset to default");
        Theme defaultTheme = ThemeManager.getInstance().getDefaultClockTheme();
        if (defaultTheme == null) {
            Log.d(TAG, "no default theme found. reset was not performed!");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, defaultTheme.getThemeId());
            editor.commit();
        }
      }
  }
}
