package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLanguageTabFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cRegistrationTabFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTabFactory;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;

/**
 * Settings screen with two tabs, registration and language, each kept in step with a page of the
 * ViewPager. While the device is not registered it listens for sync events and closes once
 * registration completes.
 */
public class FrmSettingsActivity extends aFrmNfcActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private static final String TAG= "FrmSettingsActivity";
	
	// Keys
	public static final String kBUNDLE_KEY_TAB= "selected_tab";
	
	// Constant Definitions
	public static final int kTAB_ID_REGISTER= 10;
	public static final int kTAB_ID_LANGUAGE= 20;
	
	// Fragment Instances
	private cRegistrationTabFragment moRegistrationFragment;
	private cLanguageTabFragment moLanguageFragment;
	
	// Tab Variables
	private TabHost mTabHost;
	private ViewPager mViewPager;
	/**
	 * Page order must match tab order: index 0 registration, index 1 language.
	 */
	cPagerAdapter pageAdapter;
	
	// Variable Definitions
	private boolean mblnAlreadyRegistered= false;			// Was the Op registered on Startup
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try 
		{
			// Set up the main menu view
			setContentView(R.layout.activity_tabhost);
			
        	// Setup the Action Bar
        	mSetupActionBar();
			
			// The pager must be found before mInitialiseTabHost, since tab changes fired during
			// setup move the pager.
			mViewPager= (ViewPager) findViewById(R.id.viewpager);
			
			// Initialise the Tab Host Controls
			mInitialiseTabHost();
			
			// Show the Fragments
			List<Fragment> fragments= mGetFragments();			
			pageAdapter= new cPagerAdapter(getSupportFragmentManager(), fragments);
			mViewPager.setAdapter(pageAdapter);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setCurrentItem(0);			
			mTabHost.setSelected(true);
			
			// Show the tab the user has requested
			Bundle extras= getIntent().getExtras();
			// kBUNDLE_KEY_TAB picks the first tab; missing or unknown values leave page 0.
			if (extras!= null)
			{
				// Determine what page we should be showing
				int intTabId= extras.getInt(kBUNDLE_KEY_TAB,0);
				
				// Highlight the tab to show the user
				switch(intTabId)
				{
				case kTAB_ID_REGISTER:
					mViewPager.setCurrentItem(0);
					mTabHost.setCurrentTab(0);
					break;
					
				case kTAB_ID_LANGUAGE:
					mViewPager.setCurrentItem(1);
					mTabHost.setCurrentTab(1);
					break;
				}
			}		
			
		} 
		catch (Exception ex) 
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);
		}		
	}

	
	/**
	 * Configuration has changed due to screen size or orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{		
		super.onConfigurationChanged(newConfig);		
	}
	
	
	/**
	 * Registration state is checked on each resume so a later sync only closes the screen if
	 * registration happened while it was open.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		try 
		{
			// Check if the Operator is already registered
			if (cAccountAuthenticator.CheckIsRegistered(this) && cDatabaseManager.getDeviceRegistered(this))
			{
				// Indicate we are already registered
				mblnAlreadyRegistered= true;
			}
			else
			{
				// Indicate we were not already registered
				mblnAlreadyRegistered= false;
				
				// Listen for a sync completed so we can move back to the main menu
				cSyncAdaptor.setOnSyncEventListener(this);				
			}
		} 
		catch (Exception ex) 
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
		}
		
	}
	
	/**
	 * Removes the listener on every pause, whether or not onResume added it.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		try 
		{
			// Remove the Listener for the sync service
			cSyncAdaptor.removeOnSyncEventListener(this);
		} 
		catch (Exception ex) 
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
		}
	}
	
	


	/**
	 * Handles the opening of the Options Menu and indicates the Menu XML file to use
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		try
		{
			getMenuInflater().inflate(R.menu.frm_settings, menu);
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
		}
		return true;
	}

	/**
	 * Handle selection of an option on the principal Options menu
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{
			// Handle item selection
			int id = item.getItemId();
			if (id == android.R.id.home) 
			{       	        
				// Set the result to cancelled
				setResult(RESULT_CANCELED);
				finish();
			}
			else if (id== R.id.action_about)
			{
				// Start the about activity 
				Intent intAbout= new Intent(getApplicationContext(),FrmAboutActivity.class);        				
				startActivity(intAbout);
			}
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
		}       	
		// Returns true for every item, so none are passed on to the base class.
		return true;
	}
	
	
	
	
	
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{
		try
		{
			// Keeps the tab in step with the pager while a drag is in progress.
			int intCurrent= mViewPager.getCurrentItem();
			mTabHost.setCurrentTab(intCurrent);
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPageScrolled()", this, ex);
		}
	}	
	@Override
	public void onPageScrollStateChanged(int arg0) 
	{
		
	}	
	@Override
	public void onPageSelected(int intPosition) 
	{
		try
		{
			mTabHost.setCurrentTab(intPosition);
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPageSelected()", this, ex);
		}
	}	
	@Override
	public void onTabChanged(String tabId) 
	{
		try
		{
			// The tab index is used directly as the page index, relying on both using the same
			// order.
			int intPosition= mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(intPosition);
			mSetTabColor(mTabHost);
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onTabChanged()", this, ex);
		}
	}
	
	
	
	
	/**
	 * Sets up the Action Bar for the Activity
	 */
	private void mSetupActionBar() 
	{
		// Get the current Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		
		// Indicate the page title
		actionBar.setTitle(getString(R.string.settings_page_title));	  
	}
	
	
	
	/**
	 * Add Fragments to the Array
	 * @return
	 */
	private List<Fragment> mGetFragments() 
    {
    	List<Fragment> fList= new ArrayList<Fragment>();
    	
    	// Create Fragments
    	fList.add(mCreateRegistrationFragment());
    	// The order added here gives the page indexes used by the tab switch in onCreate.
    	fList.add(mCreateLanguageFragment());
    	
    	return fList;
    }
	
	
	
	
	
	
    /**
     * Initialise the TabHost
     */
    private void mInitialiseTabHost()
    {
    	mTabHost= (TabHost) findViewById(android.R.id.tabhost);		// Setup the Tabhost	
		mTabHost.setup();
		    		
    	String strHeader;
    	
    	// Create the Tab Spec for the registration
		strHeader= getString(R.string.settings_header_registration).toUpperCase(Locale.getDefault());
		// The upper-cased header is also the tab tag.
		mAddTab(mTabHost, mTabHost.newTabSpec(strHeader).setIndicator(mCreateTabView(getApplicationContext(), strHeader)));
	
		// Create the Tab Spec for the language tab
		strHeader= getString(R.string.settings_header_language).toUpperCase(Locale.getDefault());
		mAddTab(mTabHost, mTabHost.newTabSpec(strHeader).setIndicator(mCreateTabView(getApplicationContext(), strHeader)));
		
		mTabHost.setOnTabChangedListener(this);
    	// Colours the initially selected tab, since no tab change event has fired yet.
    	mSetTabColor(mTabHost);    	
    }
    
    /**
     * Adds the Tab and its content
     * @param tabHost
     * @param tabSpec
     */
    private void mAddTab(TabHost tabHost, TabHost.TabSpec tabSpec)
    {
    	// cTabFactory supplies the content for each tab; the visible pages come from the
    	// ViewPager.
    	tabSpec.setContent(new cTabFactory(this));
		tabHost.addTab(tabSpec);
    }
    
    /**
     * Creates the Registration Fragment
     * @return
     */
    private cRegistrationTabFragment mCreateRegistrationFragment()
    {
    	// Initialise the Fragment
    	moRegistrationFragment= new cRegistrationTabFragment();
    	
        // Supply an empty argument bundle
        Bundle args = new Bundle();
        moRegistrationFragment.setArguments(args);

        return moRegistrationFragment;
    }
    
    /**
     * Creates the Language Fragment
     * @return
     */
    private cLanguageTabFragment mCreateLanguageFragment()
    {
    	// Initialise the Fragment
    	moLanguageFragment= new cLanguageTabFragment();
    	
        // Supply an empty argument bundle
        Bundle args = new Bundle();
        moLanguageFragment.setArguments(args);

        return moLanguageFragment;
    }
    
    
    /**
     * Creates the View for the tab
     * @param context The ApplicationContext
     * @param text The tab title
     * @return
     */
    private static View mCreateTabView(final Context context, final String text) 
    {
	    View view = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabTitle);
	    tv.setText(text);
	    return view;
	}
    
    /**
     * Set the Selected Tab to Accent Color.
     * @param tabhost
     */
    public void mSetTabColor(TabHost tabhost) 
    {
	    // Sets every tab to white first, then only the current tab to the accent colour.
	    for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) 
	    {
	        tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
	    }
	    tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(ContextCompat.getColor(this, R.color.accent));	    
	}
	

	
	
	/**
	 * Getters: Override Values
	 */

	@Override
	protected boolean getIsUserRequired()
	{
		// Indicate the page does not require a user to be logged in
		return false;
	}
	/**
	 * With no database, no user and no time check required, this screen can open before
	 * registration.
	 */
	@Override
	protected boolean getIsDatabaseRequired()
	{
		return false;
	}
	@Override
	protected boolean isTimeCheckEnabled()
	{
		return false;
	}
	@Override
	public boolean AllowSyncProcessDownload()
	{
		return true;
	}
	@Override
	protected void onHighPriorityTaskVisibilityChange()
	{
		
	}
	
	
	/**
	 * Sync events can arrive off the UI thread, so finish() is posted to the UI thread.
	 */
	@Override
	public void onSyncComplete(cSyncUpdateResult oResult)
	{
		// Set the parent class
		super.onSyncComplete(oResult);
		
		try 
		{
			// Run on UI thread
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					try 
					{
						// Check if the Operator is already registered 
						if (cAccountAuthenticator.CheckIsRegistered(getApplicationContext()) && cDatabaseManager.getDeviceRegistered(getApplicationContext()) && (!mblnAlreadyRegistered))
						{
							// return to the main menu activity
							finish();
						}
					} 
					catch (Exception ex) 
					{
						// Log the message to Google Analytics
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete.runOnUiThread", getApplicationContext(), ex);
					}
				}
			});
			
		} 
		catch (Exception ex) 
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete", this, ex);
		}
	}	
	
}
