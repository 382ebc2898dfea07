/*
 * Shows one pickable list of countries, regions, cities or journal regions, and lets the user
 * drill down through them. The request string in the fragment arguments picks the mode. onCreate
 * reads the mode and parent id, onCreateView builds the header, list, search box and
 * pull-to-refresh, and onActivityCreated starts the first load unless an adapter already exists.
 * doRequest queues a LoaderCommand whose callback parses the response into an AreaAdapter, applies
 * the current search text and attaches it to the list; failures go out as error broadcasts. Item
 * clicks open a child AreaScreen for the next level, or hand the picked city or journal region
 * onward.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.AreaAdapter;
import com.dalmevio.maller.data.AreaObject;
import com.dalmevio.maller.data.CitiesList;
import com.dalmevio.maller.data.CountryList;
import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.data.JournalRegionList;
import com.dalmevio.maller.data.JournalRegionObject;
import com.dalmevio.maller.data.RegionList;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.screens.containers.ProfileContainerFragment;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AreaScreen extends BaseFragmentScreen implements AdapterView.OnItemClickListener {
	
	/**
	 * Null until the first successful load. It lives on the fragment instance, so
	 * onActivityCreated can reattach it after the view is rebuilt instead of loading again, and
	 * the search watcher checks it before filtering.
	 */
	private AreaAdapter adapter;
	/**
	 * Argument keys read in onCreate and written by onItemClick when it opens the next level.
	 */
	public static final String REQUEST = "request";
	public static final String ID = "id";
	/**
	 * Each of these four titles is both a mode value stored under REQUEST and the header text.
	 * doRequest and onItemClick compare against these exact strings, so any other value loads
	 * nothing and ignores clicks.
	 */
	public static final String COUNTRY = "Выбор страны";
	public static final String REGION = "Выбор региона";
	public static final String CITY = "Выбор города";
	public static final String JOURNAL_REGION = "Выбор региона выпуска журнала";
	/**
	 * Stays null when no arguments were set, which makes doRequest and onItemClick do nothing.
	 */
	private String request;
	/**
	 * Parent id put into the regions or cities URL path; the country and journal region modes
	 * never read it.
	 */
	private String id;
	private SwipeRefreshLayout swipeLayout;
	private ListView list;
	private EditText searchEdit;
	
	private static final String TAG = AreaScreen.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments are read here rather than in onCreateView so the mode and id are set before
		// the header text and the first request need them.
		Bundle b = getArguments();
		if (b != null){
			request = b.getString(REQUEST);
			id = b.getString(ID);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
		View view = getBaseContainer(inflater);
		initClear();
		showHeaderText(request);

		RelativeLayout container = getScreenContainer();
		// Inflated without a parent and then added by hand to the frame's main area that
		// getBaseContainer prepared.
		View screen = inflater.inflate(R.layout.journal_regions_screen, null);
		container.addView(screen);
		
		swipeLayout = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the box first runs the text watcher with an empty filter, so the
				// reloaded list is not narrowed by stale search text.
				searchEdit.setText("");
				doRequest();
			}
		});

		swipeLayout.setColorScheme(
				android.R.color.holo_blue_bright,
				R.color.holo_green_light, 
				R.color.holo_orange_light, 
				R.color.holo_red_light);
		
		list = (ListView) screen.findViewById(R.id.regions_list);
		list.setOnItemClickListener(this);
		
		searchEdit = (EditText) screen.findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text typed before the first load finishes is ignored here, but every callback
				// applies the box's current text once it builds the adapter.
				if (adapter != null)
					adapter.getFilter().filter(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		showLeftButton(R.drawable.back_button, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A null adapter means nothing has loaded yet. An existing one is reattached to the new
		// ListView with no network request.
		if (adapter == null) {
			// The spinner is turned on by hand because the refresh listener only fires on a user
			// swipe.
			swipeLayout.setRefreshing(true);
			doRequest();
		}
		else
			list.setAdapter(adapter);
	}
	
	/**
	 * Sends one request for the current mode; each branch posts a command whose callback later
	 * replaces the adapter.
	 */
	private void doRequest(){
		if (COUNTRY.equals(request))
			getCountries();
		else if (REGION.equals(request))
			getRegions();
		else if (CITY.equals(request))
			getCities();
		else if (JOURNAL_REGION.equals(request))
			getJournalRegions();
	}
	
	/**
	 * A detached fragment has no activity, so no command is queued and the spinner is left as it
	 * was.
	 */
	public void getCountries(){
		if (getActivity() != null) {
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop-guide.example/list/countries/", null));
			
			LoaderCommand loaderCommand = new LoaderCommand();
			// The loader id links this command to its callback, and the callback destroys that
			// same id when the result arrives.
			loaderCommand.setData(bundle).setLoaderCallback(getCountriesCallback).setLoaderId(ELoader.GET_COUNTRIES);
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
		}
	}
	
	public void getRegions(){
		if (getActivity() != null) {
			
			Bundle bundle = new Bundle();
			// The country id from the arguments becomes a path segment, so id 7 gives a path
			// ending in 7/regions/.
			bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop-guide.example/" + id + "/regions/", null));
			
			LoaderCommand loaderCommand = new LoaderCommand();
			loaderCommand.setData(bundle).setLoaderCallback(getRegionsCallback).setLoaderId(ELoader.GET_REGIONS);
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
		}
	}
	
	public void getCities(){
		if (getActivity() != null) {
			
			Bundle bundle = new Bundle();
			// Same pattern as regions, using the region id passed down from the region list.
			bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop-guide.example/" + id + "/cities/", null));
			
			LoaderCommand loaderCommand = new LoaderCommand();
			loaderCommand.setData(bundle).setLoaderCallback(getCitiesCallback).setLoaderId(ELoader.GET_CITIES);
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand); 
   		}
	}

	public void getJournalRegions(){
		if (getActivity() != null) {
			List<NameValuePair> newsPairs = new ArrayList<NameValuePair>();
			// The only request with query parameters; it asks the server to expand the location
			// data in each journal region.
			newsPairs.add(new BasicNameValuePair("expand", "location,location.capital.-country"));
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop-guide.example/list/journal_regions/", newsPairs));
			
			LoaderCommand loaderCommand = new LoaderCommand();
			loaderCommand.setData(bundle).setLoaderCallback(getJournalRegionsCallback).setLoaderId(ELoader.JOURNAL_GET_REGIONS);
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
		}
	}

////////////////////////////////  Callbacks  /////////////////////////////////

	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getCountriesCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		
		
		// Each load runs an HttpGetObject built from the loader bundle inside an AsyncBaseLoader
		// bound to the current activity.
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> command = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), command);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			// If the fragment was detached while the request ran, the result is dropped and no
			// views are touched.
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				
				// Destroying the finished loader means a later refresh with the same id does not
				// meet this completed loader.
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_COUNTRIES.getId());
				
				// The network call succeeded. CountryList then decides from the response body
				// whether the data is usable; if it is not, the list object itself is broadcast as
				// the error.
				if (data.getException() == null) {
					CountryList cl = new CountryList(data.getResult());
					
					if (cl.isOK()){
						adapter = new AreaAdapter(getActivity(), R.layout.journal_region_item, cl.getList());
						// Reapplies any text typed while loading, so the new list matches the
						// search box right away.
						adapter.getFilter().filter(searchEdit.getText().toString());
						list.setAdapter(adapter);
					}
					else
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, cl));
				}
				else if (!(data.getException() instanceof HiddenException)) {
					// A HiddenException is dropped silently. The spinner has already stopped and
					// the old adapter, if any, stays in place.
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {}
	};	
	
	/**
	 * Same flow as the countries callback, but it parses the response with RegionList.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getRegionsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		
		
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> command = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), command);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_REGIONS.getId());
				
				if (data.getException() == null) {
					RegionList rl = new RegionList(data.getResult());
					
					if (rl.isOK()){
						adapter = new AreaAdapter(getActivity(), R.layout.journal_region_item, rl.getList());
						adapter.getFilter().filter(searchEdit.getText().toString());
						list.setAdapter(adapter);
					}
					else
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, rl));
				}
				else if (!(data.getException() instanceof HiddenException)) {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {}
	};
	
	/**
	 * Same flow as the countries callback, but it parses the response with CitiesList.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getCitiesCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {


		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> command = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), command);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_CITIES.getId());
				
				if (data.getException() == null) {
					CitiesList cl = new CitiesList(data.getResult());
					
					if (cl.isOK()){
						adapter = new AreaAdapter(getActivity(), R.layout.journal_region_item, cl.getList());
						adapter.getFilter().filter(searchEdit.getText().toString());
						list.setAdapter(adapter);
					}
					else
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, cl));
				}
				else if (!(data.getException() instanceof HiddenException)) {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {}
	};
	
	/**
	 * Same flow as the countries callback, but it parses with JournalRegionList, whose items
	 * onItemClick casts to JournalRegionObject.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getJournalRegionsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> command = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), command);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if (getActivity() != null) {
				swipeLayout.setRefreshing(false);
				
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.JOURNAL_GET_REGIONS.getId());
				
				if (data.getException() == null) {
					JournalRegionList jrl = new JournalRegionList(data.getResult());
					
					// Logs the raw response body at debug level before the isOK check, so a
					// rejected payload can still be seen.
					Logger.d(TAG, data.getResult());
					
					if (jrl.isOK()){
						adapter = new AreaAdapter(getActivity(), R.layout.journal_region_item, jrl.getList());
						adapter.getFilter().filter(searchEdit.getText().toString());
						list.setAdapter(adapter);
					}
					else
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, jrl));
				}
				else if (!(data.getException() instanceof HiddenException)) {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.JOURNAL_GET_REGIONS, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {}
	};
	
////////////////////////////////  Callbacks  /////////////////////////////////
	
	@Override
	public void setData(Bundle data) {}

/////////////////////////////////  onItemClick  //////////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The first two modes push a new AreaScreen one level down, passing the picked item's id
		// as the parent id.
		if (COUNTRY.equals(request)){
			// getItemAtPosition goes through the adapter, so the position refers to the filtered
			// list the user sees.
			AreaObject country = (AreaObject) parent.getItemAtPosition(position);
			Bundle bundle = new Bundle();
			bundle.putString(AreaScreen.REQUEST, AreaScreen.REGION);
			bundle.putString(AreaScreen.ID, country.getId());
			
			BaseFragmentScreen fragment = new AreaScreen();
			fragment.setArguments(bundle);
			((MainActivity)getActivity()).showScreen(fragment);
		}
		else if (REGION.equals(request)) {
			AreaObject region = (AreaObject) parent.getItemAtPosition(position);
			Bundle bundle = new Bundle();
			bundle.putString(AreaScreen.REQUEST, AreaScreen.CITY);
			bundle.putString(AreaScreen.ID, region.getId());
			
			BaseFragmentScreen fragment = new AreaScreen();
			fragment.setArguments(bundle);
			((MainActivity)getActivity()).showScreen(fragment);
		}
		else if (CITY.equals(request)) {
			// The city level ends the drill-down. The pick goes to the parent fragment, which must
			// be a ProfileContainerFragment or the cast throws.
			AreaObject city = (AreaObject) parent.getItemAtPosition(position);
			((ProfileContainerFragment)getParentFragment()).setCity(city);
		}
		else if (JOURNAL_REGION.equals(request)) {
			JournalRegionObject journalRegion = (JournalRegionObject) parent.getItemAtPosition(position);
	    	// Stores the new region before the journal cache is cleared and the main journal
	    	// screen is built from it.
	    	RegistrationManager.getInstance().setJournalRegion(journalRegion);
	    	// The cached printed journals are the old region's.
	    	DataCache.getInstance().put(ELoader.GET_MAGAZINE_LIST, null);

	    	// The back stack is cleared first so Back cannot return to the selection screens after
	    	// the region changes.
	    	BaseFragmentScreen mainJournalScreen = new JournalMainScreen();
			((MainActivity)getActivity()).clearBackStack();
			((MainActivity)getActivity()).showScreen(mainJournalScreen, false);
		}
	}
}
