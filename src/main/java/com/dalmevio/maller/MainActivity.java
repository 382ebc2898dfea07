/*
 * Hosts the app's five bottom tabs in a FragmentTabHost. Each tab is a container fragment with its
 * own stack of child screens, and the activity routes navigation, back presses, activity results
 * and per-tab data bundles to the current container. Bundles passed to switchTo wait in a
 * lock-guarded map, keyed by tab tag, until setData can hand them to that tab's current screen.
 * Network work is queued as LoaderCommands in LoaderCommandManager. When the server reports an
 * expired or wrong key, failing commands are parked, a new session hash is requested through
 * hashLoaderCallback, and on success every parked command is restarted.
 */
package com.dalmevio.maller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.data.NotificationList;
import com.dalmevio.maller.data.SessionHash;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.jsonobjectextractor.JSONSessionHashExtractor;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.managers.ExceptionFolderStructureNotCreated;
import com.dalmevio.maller.managers.FileManager;
import com.dalmevio.maller.managers.ImageCache;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.screens.containers.BaseContainerFragment;
import com.dalmevio.maller.screens.containers.CompanyCatalogContainerFragment;
import com.dalmevio.maller.screens.containers.JournalContainerFragment;
import com.dalmevio.maller.screens.containers.MainContainerFragment;
import com.dalmevio.maller.screens.containers.ProfileContainerFragment;
import com.dalmevio.maller.screens.containers.ScannerContainerFragment;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.utils.MemoryUtils;
import com.dalmevio.maller.vuforia_module.VuforiaSettingsExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends BaseFragmentActivity implements IErrorListener {

	/**
	 * Tab tags. FragmentTabHost also uses each one as the fragment tag of that tab's container,
	 * which is how findFragmentByTag reaches the containers below.
	 */
	public static final String TAG_MAIN_SCREEN = "TAG_MAIN_SCREEN";
	public static final String TAG_SCANNER_SCREEN = "TAG_EMPTY_SCREEN";
	public static final String TAG_JOURNAL_MAIN_SCREEN = "TAG_JOURNAL_MAIN_SCREEN";
	public static final String TAG_COMPANY_CATALOG_SCREEN = "companyCatalogScreen";
	public static final String TAG_PROFILE_MAIN_SCREEN = "profileMainScreen";
	
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Fragment tag for the container added by showAuthorization, which lets hideAuthorization find
	 * it again.
	 */
	private static final String AUTH = "auth";
	
	private FragmentTabHost tabHost;
	
	/**
	 * Guards messages, which switchTo writes and setData drains.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Pending bundles per tab tag. A second switchTo to the same tab before delivery replaces the
	 * first bundle, and setData removes each bundle as it delivers it, so a bundle reaches a
	 * screen at most once.
	 */
	private HashMap<String, Bundle> messages = new HashMap<String, Bundle>();
	
	private TabButton tab1;
	private TabButton tab2;
	private TabButton tab3;
	private TabButton tab4;
	private TabButton tab5;
	/**
	 * Registered in onResume and unregistered in onPause, so error broadcasts are handled only
	 * while the activity is resumed. The two calls must stay paired, since unregisterReceiver
	 * throws for a receiver that is not registered.
	 */
	private BroadcastReceiver errorReceiver;
	private IntentFilter errorIntentFilter = new IntentFilter(ErrorBroadcastReceiver.ACTION_ERROR);

    /**
     * Handles the session hash request that onApplicationError starts when the server rejects the
     * current key.
     */
    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> hashLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(MainActivity.this, object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            // The loader is destroyed first so that the next hash request creates a new loader
            // under the same id instead of reusing this finished one.
            getSupportLoaderManager().destroyLoader(ELoader.MAIN_GET_HASH.getId());
            DialogManager.getInstance().dismiss();

            if (data.getException() == null) {
                Logger.d(TAG, "data: " + data.getResult());
                SessionHash sessionHash = new SessionHash(data.getResult());

                if (sessionHash.isOK()) {

                    // The flag is cleared before restartAllFail. A key error raised by a restarted
                    // command then starts a new hash request instead of being parked again.
                    RegistrationManager.getInstance().setHash(sessionHash.getHash());
                    RegistrationManager.getInstance().setHashLoading(false);
                    LoaderCommandManager.getInstance().restartAllFail();
                } else {

                    // A reply that is not OK only clears the flag, and the parked commands stay in
                    // the fail list.
                    RegistrationManager.getInstance().setHashLoading(false);
                }

            } else {
                // A transport failure goes out as an error broadcast tagged MAIN_GET_HASH, which
                // errorReceiver handles while the activity is resumed.
                MainActivity.this.sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.MAIN_GET_HASH, data));
            }

        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> registerLoader = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
            return null;
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            if (data.getException() == null) {

                new JSONSessionHashExtractor(data.getResult()).extract();
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }
    };
	
	public static final String TAG_REGISTER_PHONE_SCREEN = "registerPhoneScreen";
	public static final String TAG_SEND_SMS_SCREEN = "sendSmsScreen";
	public static final String TAG_REGISTRATION_SCREEN = "registrationScreen";
	public static final String TAG_CHANGE_PROFILE_SCREEN = "changeProfileScreen";
	public static final String TAG_PROFILE_PERSONAL_DATA_SCREEN = "profilePersonalDataScreen";
	public static final String TAG_PROFILE_BALANCE_SCREEN = "profileBalanceScreen";
	public static final String TAG_PROFILE_SCREEN = "profileScreen";
	public static final String TAG_PROFILE_TAB_SCREEN = "profileTabScreen";
	public static final String TAG_PROFILE_UNREGISTERED_SCREEN = "profileUnregisteredScreen";
	public static final String TAG_ABOUT_COMPANY_SCREEN = "aboutCompanyScreen";
	public static final String TAG_ABOUT_JOURNAL_SCREEN = "aboutJournalScreen";
	public static final String TAG_NEWS_DETAILS_SCREEN = "newsDetailsScreen";
	public static final String TAG_ADDITIONAL_CONTENT_SCREEN = "additionalContentScreen";
	public static final String TAG_ABOUT_NEWS_SCREEN = "aboutNewsScreen";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		
		// If the folders cannot be made, an alert is shown whose button finishes the activity.
		// onCreate itself carries on with the rest of the setup meanwhile.
		try {
			FileManager.getInstance().makeFolders();
		} catch (ExceptionFolderStructureNotCreated e) {
			e.printStackTrace();
			
			DialogManager.getInstance().showAlert(this, "Не удалось создать необходимые папки. Продолжение работы невозможно.", null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
				}
			});
		}
		
		// Reads its disk cache directory from FileManager, so it comes after makeFolders.
		initImageLoader(getApplicationContext());
		
		ApplicationInstance.getInstance().setApplication(this.getApplication());


        // LoaderCommandManager gets the activity before any command is queued, which
        // getNotificationsCount and requestVuforiaKeys do at the end of onCreate.
        LoaderCommandManager.getInstance().setActivity(this);
        // RegistrationManager gets its preferences here, before isProfileSend and the stored hash
        // are read below.
        RegistrationManager.getInstance().setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getResources().getDrawable(R.drawable.default_photo));
        

        ImageCache.getInstance();


        // Created here but registered only in onResume.
        errorReceiver = new ErrorBroadcastReceiver(this);

		initTabButtons();
		
		// setup must run before addTab, and the tab containers are placed into
		// android.R.id.tabcontent.
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, this.getSupportFragmentManager(), android.R.id.tabcontent);
		
		// Tab order matters because onBackPressed steps to the next lower index. For example, back
		// from the catalog tab (index 3) with nothing to pop lands on the scanner tab (index 2).
		tabHost.addTab(tabHost.newTabSpec(TAG_MAIN_SCREEN).setIndicator(tab1), MainContainerFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAG_JOURNAL_MAIN_SCREEN).setIndicator(tab2), JournalContainerFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAG_SCANNER_SCREEN).setIndicator(tab3), ScannerContainerFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAG_COMPANY_CATALOG_SCREEN).setIndicator(tab4), CompanyCatalogContainerFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(TAG_PROFILE_MAIN_SCREEN).setIndicator(tab5), ProfileContainerFragment.class, null);
		
		// On each switch, any bundle queued for the new tab goes to its current screen. On a first
		// visit the container may not be attached yet, and onAttachFragment covers that case.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tag) {
				Logger.d(TAG, "onTabChanged, tag: "+tag);
				
				Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentByTag(tag);
				
				Logger.d(TAG, "onTabChanged, fragment isExist: "+(fragment != null));
				
				MainActivity.this.setData(fragment);
			}
		});
		
		// The unread notification count is fetched only once the profile has been sent.
		if (RegistrationManager.getInstance().isProfileSend()) {
			getNotificationsCount();
		}
		
		// The keys request starts on every creation of the activity, and the reply goes to the
		// VuforiaLoaderCallbacks built here.
		requestVuforiaKeys(new VuforiaSettingsExtractor.VuforiaLoaderCallbacks(MainActivity.this) {
			
			@Override
			public void onKeysReceived() {
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back first tries to pop a screen inside the current tab's container. Each branch does
		// the same lookup by the current tag.
		boolean isPopFragment = false;
		String currentTabTag = tabHost.getCurrentTabTag();
		
		if (currentTabTag.equals(TAG_MAIN_SCREEN)) {
			isPopFragment = ((BaseContainerFragment)getSupportFragmentManager()
            .findFragmentByTag(TAG_MAIN_SCREEN)).popChildFragment();
		} else if (currentTabTag.equals(TAG_JOURNAL_MAIN_SCREEN)) {
			isPopFragment = ((BaseContainerFragment)getSupportFragmentManager()
            .findFragmentByTag(TAG_JOURNAL_MAIN_SCREEN)).popChildFragment();
		} else if (currentTabTag.equals(TAG_SCANNER_SCREEN)) {
			isPopFragment = ((BaseContainerFragment)getSupportFragmentManager()
            .findFragmentByTag(TAG_SCANNER_SCREEN)).popChildFragment();
		} else if (currentTabTag.equals(TAG_COMPANY_CATALOG_SCREEN)) {
			isPopFragment = ((BaseContainerFragment)getSupportFragmentManager()
            .findFragmentByTag(TAG_COMPANY_CATALOG_SCREEN)).popChildFragment();
		} else if (currentTabTag.equals(TAG_PROFILE_MAIN_SCREEN)) {
			isPopFragment = ((BaseContainerFragment)getSupportFragmentManager()
            .findFragmentByTag(TAG_PROFILE_MAIN_SCREEN)).popChildFragment();
		}
		
		// With nothing to pop, back moves one tab left. Only from the first tab (index 0) does the
		// default handling run, which finishes the activity.
		if (!isPopFragment) {
			int currentTab = tabHost.getCurrentTab();
			
			if (currentTab > 0) {
				tabHost.setCurrentTab(currentTab - 1);
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Switches to the tab tagged tabId and, if bundle is non-null, queues it for that tab's
	 * current screen. A null bundle leaves any earlier queued bundle in place.
	 */
	public void switchTo(String tabId, Bundle bundle) {
		if (bundle != null) {
		  try {
			lock.lock();
			messages.put(tabId, bundle);
		  } finally {
			  lock.unlock();
		  }
		}
		
		tabHost.setCurrentTabByTag(tabId);
		// A tab shown the first time, or already shown, gets its screen's bundle now.
		getSupportFragmentManager().executePendingTransactions();
		setData(getSupportFragmentManager().findFragmentByTag(tabId));
	}
	
	/**
	 * Shows screen in the current tab, adding it to the back stack.
	 */
	public void showScreen(BaseFragmentScreen screen) {
		showScreen(screen, true);
	}
	
	/**
	 * Replaces the child screen of the current tab's container and passes addToBackStack on to it.
	 * Does nothing if that container is not found.
	 */
	public void showScreen(BaseFragmentScreen screen, boolean addToBackStack) {
		String curFragmentTag = tabHost.getCurrentTabTag();
		BaseContainerFragment curFragment = (BaseContainerFragment)getSupportFragmentManager()
                .findFragmentByTag(curFragmentTag);
		
		if (curFragment != null) {
			curFragment.replaceChildFragment(screen, addToBackStack);
		}
	}
	
	/**
	 * Clears the child back stack of the current tab only, and the other tabs keep theirs.
	 */
	public void clearBackStack() {
		String curFragmentTag = tabHost.getCurrentTabTag();
		BaseContainerFragment curFragment = (BaseContainerFragment)getSupportFragmentManager()
                .findFragmentByTag(curFragmentTag);
		
		if (curFragment != null) {
			curFragment.clearBackStack();
		}
	}
	
	/**
	 * Pops one screen in the current tab. Unlike onBackPressed, it never changes tab or leaves the
	 * activity, and it ignores whether anything was popped.
	 */
	public void back() {
		String curFragmentTag = tabHost.getCurrentTabTag();
		BaseContainerFragment curFragment = (BaseContainerFragment)getSupportFragmentManager()
                .findFragmentByTag(curFragmentTag);
		
		if (curFragment != null) {
			curFragment.popChildFragment();
		}
	}
	
	/**
	 * Runs as each fragment attaches, including tab containers on their first visit, so a bundle
	 * queued before the container existed gets another chance to be delivered.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		Logger.d(TAG, "onAttachFragment, fragment.getId(): "+fragment.getId());
		Logger.d(TAG, "onAttachFragment, fragment.getTag(): "+fragment.getTag());
		
		setData(fragment);
	}
	
	/**
	 * Delivers a queued bundle only to a tab container that already has a current screen.
	 * Otherwise the bundle stays queued for a later call from onTabChanged, onAttachFragment or
	 * switchTo.
	 */
	private void setData(Fragment fragment) {
		if (fragment != null) {
			Bundle bundle = null;
			String tag = fragment.getTag();
			// The tab's screen takes the bundle; it waits while the tab has no screen yet.
			BaseFragmentScreen screen = fragment instanceof BaseContainerFragment
					? ((BaseContainerFragment) fragment).getCurrScreen() : null;
			
			// Example: switchTo(TAG_PROFILE_MAIN_SCREEN, b) before the profile container has a
			// screen leaves b queued. Once a screen exists, the next call removes b and passes it
			// to screen.setData, and any later call finds nothing.
			if (tag != null && screen != null) {
			  try {
				lock.lock();
				// The bundle is removed under the lock, so one put by switchTo is either taken
				// whole here or left for the next call.
				bundle = messages.remove(tag);
			  } finally {
					lock.unlock();
			  }
			  if (bundle != null) {
				  screen.setData(bundle);
			  }
			}
		}
	}
	
	/**
	 * Builds the five tab indicators, each with weight 1.0, so a horizontal LinearLayout parent
	 * shares its width equally among them.
	 */
	private void initTabButtons() {
		tab1 = new TabButton(this);
		tab2 = new TabButton(this);
		tab3 = new TabButton(this);
		tab4 = new TabButton(this);
		tab5 = new TabButton(this);
		
		LinearLayout.LayoutParams tab1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tab1Params.weight = 1.0f;
		tab1.setLayoutParams(tab1Params);
		
		LinearLayout.LayoutParams tab2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tab2Params.weight = 1.0f;
		tab2.setLayoutParams(tab2Params);
		
		LinearLayout.LayoutParams tab3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tab3Params.weight = 1.0f;
		tab3.setLayoutParams(tab3Params);
		
		// Only the middle tab, the scanner, gets the special background colour.
		tab3.setBackgroundResource(R.color.bottom_bar_special_button);
		
		LinearLayout.LayoutParams tab4Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tab4Params.weight = 1.0f;
		tab4.setLayoutParams(tab4Params);
		
		LinearLayout.LayoutParams tab5Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tab5Params.weight = 1.0f;
		tab5.setLayoutParams(tab5Params);
		
		tab1.setImage(R.drawable.navbar_icon_64_64_1);
		tab2.setImage(R.drawable.navbar_icon_64_64_2);
		tab3.setImage(R.drawable.navbar_icon_3);
		tab4.setImage(R.drawable.navbar_icon_64_64_4);
		tab5.setImage(R.drawable.navbar_icon_64_64_5);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		this.unregisterReceiver(errorReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.registerReceiver(errorReceiver, errorIntentFilter);
	}

	/**
	 * Retries the failed command by its loader id, passing along the error text. A null command is
	 * only logged.
	 */
	@Override
	public void onTransportError(LoaderCommand loaderCommand, String errorText) {
		Logger.e(TAG, "onTransportError, error type: "+errorText);
		
		if (loaderCommand != null) {
		  LoaderCommandManager.getInstance().restartCommand(loaderCommand.getLoaderId(), errorText);
		}
	}
	
	public LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getHashLoaderCallback() {
		return hashLoaderCallback;
	}
	
	/**
	 * Adds a ScannerContainerFragment into R.id.container under the AUTH tag. hideAuthorization
	 * finds it by that tag, so the two are used as a pair.
	 */
	public void showAuthorization() {
		this.getSupportFragmentManager().beginTransaction().add(R.id.container, new ScannerContainerFragment(), AUTH).commit();
	}
	
	public void hideAuthorization() {
		this.getSupportFragmentManager().beginTransaction().remove(this.getSupportFragmentManager().findFragmentByTag(AUTH)).commit();
	}
	
	/**
	 * Passes the result on to the current tab's current screen. Screens in other tabs do not
	 * receive it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String currentTabTag = tabHost.getCurrentTabTag();
		
		BaseContainerFragment curFragment = (BaseContainerFragment)getSupportFragmentManager()
                .findFragmentByTag(currentTabTag);
		
		if (curFragment != null) {
			Logger.d(TAG, "onActivityResult called");
			curFragment.getCurrScreen().onActivityResult(requestCode, resultCode, data);			
		}
	}

	/**
	 * Handles server errors by type. Key errors lead to a shared hash refresh, PermissionError
	 * shows the message, and any other type retries the command.
	 */
	@Override
	public void onApplicationError(LoaderCommand loaderCommand, String errorType, String errorText) {

		Logger.e(TAG, "onApplicationError, error type: " + errorType);
		Logger.e(TAG, "onApplicationError, error message: " + errorText);

		// If a hash request is already running, the failing command is only parked. Otherwise this
		// call starts the request, and commands failing meanwhile wait for restartAllFail in
		// hashLoaderCallback.
		if ("APIExpiredKeyError".equals(errorType)) {
            RegistrationManager registrationManager = RegistrationManager.getInstance();

            if (registrationManager.isHashLoading()) {

                LoaderCommandManager.getInstance().addLoaderCommandToFail(loaderCommand);

            } else {
                // The flag is set before the hash command is built, so key errors arriving after
                // this point park their commands instead of starting another request.
                registrationManager.setHashLoading(true);
                String login = RegistrationManager.getInstance().getLogin();
                String password = RegistrationManager.getInstance().getPassword();

                LoaderCommand loaderRepairCommand = RegistrationManager
                        .getInstance().getHashCommand(login, password,
                                hashLoaderCallback);


                if (loaderCommand != null) {
                    LoaderCommandManager.getInstance().addLoaderCommandToFail(loaderCommand);
                }
                // The failed command is parked before repairErrorState gets the hash command, so
                // it is already in the fail list when restartAllFail runs.
                LoaderCommandManager.getInstance().repairErrorState(loaderRepairCommand);
            }
		} else if ("APIWrongKeyError".equals(errorType)) {

            // Same flow as the expired key case, but the credentials are chosen in order: login
            // with password, else phone number with password. For example, with no login but a
            // stored phone and password, the phone is sent in the login's place.
            RegistrationManager registrationManager = RegistrationManager.getInstance();

            if (registrationManager.isHashLoading()) {

                LoaderCommandManager.getInstance().addLoaderCommandToFail(loaderCommand);

            } else {
                registrationManager.setHashLoading(true);


                LoaderCommand loaderRepairCommand = null;

                if (registrationManager.getLogin() != null && registrationManager.getPassword() != null) {

                    String login = RegistrationManager.getInstance().getLogin();
                    String password = RegistrationManager.getInstance().getPassword();

                    Logger.d(TAG, "login: " + login);

                    loaderRepairCommand = RegistrationManager
                            .getInstance().getHashCommand(login, password,
                                    hashLoaderCallback);

                } else if (registrationManager.getPhoneNumber() != null && registrationManager.getPassword() != null) {
                    String phone = RegistrationManager.getInstance().getPhoneNumber();
                    String password = RegistrationManager.getInstance().getPassword();

                    Logger.d(TAG, "phone: " + phone);

                    loaderRepairCommand = RegistrationManager
                            .getInstance().getHashCommand(phone, password,
                                    hashLoaderCallback);
                }

                if (loaderCommand != null) {
                    LoaderCommandManager.getInstance().addLoaderCommandToFail(loaderCommand);
                }
                LoaderCommandManager.getInstance().repairErrorState(loaderRepairCommand);
            }
		} else if ("PermissionError".equals(errorType)) {

            // A permission error is shown to the user, and the command is neither parked nor
            // retried.
            DialogManager.getInstance().showAlert(this, errorText);

		} else {
            // Every other error type retries the command by its loader id.
            LoaderCommandManager.getInstance().restartCommand(loaderCommand.getLoaderId(), errorText);
        }
	}

	
	/**
	 * Configures the global ImageLoader: an unlimited disk cache in the app's cache folder with
	 * MD5-hashed file names, a memory cache sized by MemoryUtils, and one cached size per image in
	 * memory. LIFO order loads the most recently requested images first.
	 */
	private void initImageLoader(Context context) {
		
		String dir = FileManager.getInstance().getCasheFolderPath();
		
        // Thread priority 2 sits below Thread.NORM_PRIORITY (5), so image loading yields to
        // normal-priority threads.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCache(new UnlimitedDiscCache(new File(dir)))
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .memoryCacheSize(MemoryUtils.getMaxCasheMemoryMb())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .build();
        
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Queues a request for just the number of notifications, signed with the current session hash.
     * The reply goes to notificationsCountCallback.
     */
    public void getNotificationsCount() {

        List<NameValuePair> pair = new ArrayList<NameValuePair>();

        pair.add(new BasicNameValuePair("proc_name", "get_notifications"));
        pair.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
        pair.add(new BasicNameValuePair("only_count", "true"));

        Bundle bundle = new Bundle();
        // The request is stored under KEY_OBJECT, the same key requestVuforiaKeys uses for its own
        // request.
        bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopapp.example/func/", pair));

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand.setData(bundle).setLoaderCallback(notificationsCountCallback).setLoaderId(ELoader.GET_NOTIFICATIONS_COUNT);

        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }

    /**
     * Sets the count of new notifications on the profile tab (tab5). Failed or not-OK replies
     * leave the shown count unchanged.
     */
    LoaderManager.LoaderCallbacks<AsyncHttpGetResult> notificationsCountCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(MainActivity.this, object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            // The loader is destroyed first, as in hashLoaderCallback, so the next count request
            // gets a new loader.
            getSupportLoaderManager().destroyLoader(ELoader.GET_NOTIFICATIONS_COUNT.getId());

            if (data.getException() == null) {
                NotificationList notificationsResult = new NotificationList(data.getResult());

                if (notificationsResult.isOK()) {
                    tab5.setCount(notificationsResult.getNewCount());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }
    };

    /**
     * Static, so it can be started without an activity instance. The query is built into the URL
     * itself, hence the null parameter list, and the reply goes to the given callbacks.
     */
    public static void requestVuforiaKeys(VuforiaSettingsExtractor.VuforiaLoaderCallbacks callbacks) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopapp.example/func/"
                + "?proc_name=get_vuforia_settings&code=YOUR_VUFORIA_SETTINGS_CODE", null));

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand.setData(bundle).setLoaderCallback(callbacks).setLoaderId(ELoader.GET_VUFORIA_KEYS);

        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }
}
