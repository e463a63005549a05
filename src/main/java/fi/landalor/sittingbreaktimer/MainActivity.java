/*
 * Hosts three swipeable pages and tracks whether the full-version in-app product is owned.
 * onCreate shows the progress views and passes the page list to FragmentLoader, which builds the
 * adapter, wires the title indicator and binds to the Play billing service. onPostExecute then
 * attaches the adapter and hides the progress views. Once the billing connection is up, owned
 * purchases are queried and the result is cached in default preferences under has_full_version,
 * which purchase results in onActivityResult also update. onActivityResult also stores ringtone
 * picker results as notification_tone.
 */
package fi.landalor.sittingbreaktimer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	/**
	 * Public preference key for the cached ownership flag; in this class it is written only
	 * through setHasFullVersionTrue.
	 */
	public static final String HAS_FULL_VERSION = "has_full_version";
	/**
	 * Product id checked against the owned item list and against a completed purchase's productId.
	 */
	public static final String FULL_VERSION_PRODUCT_CODE = "full_version";
	private MyPageAdapter pageAdapter;
    private InstructionsDialog instructionsDialog;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so billing calls belong
	 * after the connection callback.
	 */
	IInAppBillingService mService;
	/**
	 * Result of bindService; onDestroy unbinds only when this is true.
	 */
	boolean mServiceBound;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
           // The ownership check runs here because mService is only set once the binding has
           // completed.
           checkIfFullVersionIsBought();
        }
    };
 
	private FragmentLoader pagesLoadingTask;
	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * Called on activity created.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager_layout);
        progressBar = (ProgressBar)findViewById(R.id.mainProgressBar);
        progressText = (TextView)findViewById(R.id.mainProgressText);
        
        // List order fixes the page indices: 0 main, 1 statistics, 2 settings. The pager listener
        // casts index 1 to StatisticsFragment.
        List<Fragment> fragments = getFragments();
        setProgressVisibility(View.VISIBLE);
        
        pagesLoadingTask = new FragmentLoader();
        pagesLoadingTask.execute(fragments);
    }
    
    private void setProgressVisibility(int visibility){
        progressBar.setVisibility(visibility);
        progressText.setVisibility(visibility);
    }
    
    private void checkIfFullVersionIsBought() {
        try {
			// Queries billing API version 3 for owned in-app items with a null continuation token,
			// so only the first page of results is read.
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means the query succeeded, and any other code caches false. A
            // RemoteException leaves the stored flag unchanged.
            if (response == 0) {
                ArrayList<String> ownedSkus = 
                   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = 
                   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList = 
                   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = 
                   ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                  // Ownership is decided only by whether the product id appears in the owned item
                  // list.
                  if(ownedSkus.contains(FULL_VERSION_PRODUCT_CODE)){
                	  setHasFullVersionTrue(true);
                  }
                  else{
                	  setHasFullVersionTrue(false);
                  }
	        }
            else{
            	setHasFullVersionTrue(false);
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The argument is the value stored under has_full_version, so passing false clears the flag.
     */
    private void setHasFullVersionTrue(boolean empty){
        SharedPreferences.Editor e = getSharedPreferencesEditor().putBoolean(HAS_FULL_VERSION, empty);
        e.commit();
    }
    
    @Override
    protected void onDestroy() {
        if (mServiceBound) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
        if (requestCode == 1001) {           
           int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
           String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
           String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
           // Only a successful result whose productId equals full_version, ignoring case, sets the
           // flag and shows the thank-you alert. Other products are ignored, and purchase data
           // that is not valid JSON shows the error alert.
           if (resultCode == RESULT_OK) {
              try {
                 JSONObject jo = new JSONObject(purchaseData);
                 String sku = jo.getString("productId");
                 if(sku.equalsIgnoreCase(FULL_VERSION_PRODUCT_CODE)){
                      setHasFullVersionTrue(true);
	            	  alert("Congratulations!","You have successfully purchased the full version! Thank you!");
	              }
              }
              catch (JSONException e) {
            	  alert("Sorry!", "There was an error.");
                 e.printStackTrace();
              }
        }
	}
	
    // This block runs for every request code, including 1001, and acts only when the result
    // carries a picked ringtone URI extra.
    if (data != null) {
    	Bundle bundle = data.getExtras();
        if (bundle != null){
        	 if(data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)){
        		 Uri ringTone = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        		 // A null picked URI is stored as the literal SILENT, and the method returns
        		 // before super is called.
        		 if(ringTone == null){
        			 getSharedPreferencesEditor().putString("notification_tone", "SILENT").commit();
        			 return;
        		 }
        		 else{
        			 String ringToneUri = "";
            		 if(ringTone != null){
            			 ringToneUri = ringTone.toString();
            		 }
                	 getSharedPreferencesEditor().putString("notification_tone" ,ringToneUri).commit();
        		 }
        	 }
        }
    	// super.onActivityResult is reached only when data is non-null and the silent branch above
    	// did not return.
    	super.onActivityResult(requestCode, resultCode, data);
    }
 }
   
   /**
    * Shows the instructions dialog unless it is already showing.
    * @param showCheckbox A boolean indicating if the checkbox system should be visible.
    */
   public void showInstructionsDialog(boolean showCheckbox){
       // A new dialog is built each time because showCheckbox is fixed at construction. If a
       // dialog is already showing, it stays and this call's argument is ignored.
       if(instructionsDialog == null || !instructionsDialog.isShowing()){
           OnCancelListener cancelListener = new OnCancelListener(){
               @Override
               public void onCancel(DialogInterface dialog) {
                   instructionsDialog.hide();        
               }                         
           };  
           
           instructionsDialog = new InstructionsDialog(this,true,cancelListener, showCheckbox);
           instructionsDialog.show();
       }
   }
   
   private void alert(String title, String msg){
	    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	    alertBuilder.setMessage(msg);
	    alertBuilder.setTitle(title);
	    alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int which) {
	          dialog.dismiss();
	       }
	     });
	    alertBuilder.create().show();
	 }
   
   /**
    * Both preference helpers go through the application context, so they reach the same default
    * preferences file that the receivers read.
    */
   public SharedPreferences getSharedPreferences() { 
       Context ctx = getApplicationContext();
       return PreferenceManager.getDefaultSharedPreferences(ctx);
   }
   
   //Create the fragments which will be the pages on the pager.
   private ArrayList<Fragment> getFragments(){
	   ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	   fragments.add(MainFragment.create(1));
	   fragments.add(StatisticsFragment.create(2));
	   fragments.add(SettingsFragment.create(3));
	   return fragments;
  }
   
   /**
    * Each call returns a fresh editor, so a change has to be committed on the editor from that
    * same call.
    */
   public SharedPreferences.Editor getSharedPreferencesEditor(){
	   Context ctx = getApplicationContext();
	   return PreferenceManager.getDefaultSharedPreferences(ctx).edit();
   }
	
	/**
	 * Builds the adapter, finds the views and binds billing in doInBackground, then attaches the
	 * pager in onPostExecute. The fields carry the views from the first step to the second.
	 */
	private class FragmentLoader extends AsyncTask<List<Fragment>, Void, Void>{		
		ViewPager pager;
		PagerTabStrip pagerHeader;
	    TitlePageIndicator titleIndicator;
	    
		@Override
		protected Void doInBackground(List<Fragment>... params) {
			final List<Fragment> fragments = params[0];
	        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);    
	        pager = (ViewPager) findViewById(R.id.viewPager);
	        
	        pagerHeader = (PagerTabStrip) findViewById(R.id.pager_header);
	        titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
	        // The chart animates either directly when page 1 is selected, or when scrolling is
	        // idle and the last scrolled position is page 1.
	        titleIndicator.setOnPageChangeListener(new OnPageChangeListener() {

	        	private int scrollState = 0;
	        	private int pageIndex = 0;
	        	
				@Override
				public void onPageSelected(int position) {				
					// Position 1 is the statistics page, following the order in getFragments.
					if(position == 1){
						StatisticsFragment statisticsFragment = (StatisticsFragment)fragments.get(1);
						statisticsFragment.animate();
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					pageIndex = position;
					animateChartIfNeeded(fragments);
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					scrollState = state;
					animateChartIfNeeded(fragments);
				}
				
				private void animateChartIfNeeded(List<Fragment> fragments){
					// scrollState starts at 0, which equals SCROLL_STATE_IDLE, so a scroll
					// callback reporting position 1 before any state change also animates.
					if((pageIndex == 1) && (scrollState == ViewPager.SCROLL_STATE_IDLE)){
						StatisticsFragment statisticsFragment = (StatisticsFragment)fragments.get(1);
						statisticsFragment.animate();
						System.out.println("animating");
					}
				}
	        	
			});
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        // BIND_AUTO_CREATE creates the billing service if needed, and mServiceBound records
	        // whether the bind was accepted so onDestroy knows to unbind.
	        mServiceBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	        try {
				// Holds the background thread for one second, so onPostExecute, and with it hiding
				// the progress views, comes no sooner than that.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        return null;
		}
		
		   protected void onPostExecute(Void result) {
			   // With three pages, a limit of 2 keeps both other pages alive whichever page is
			   // shown.
			   pager.setOffscreenPageLimit(2);
		       pager.setAdapter(pageAdapter);
		       titleIndicator.setViewPager(pager);
		       pagerHeader.setVisibility(View.VISIBLE);
		       titleIndicator.invalidate();
		       // INVISIBLE rather than GONE keeps the layout space of the progress views.
		       setProgressVisibility(View.INVISIBLE);
		       super.onPostExecute(result);
		   }
	}	
}
