/*
 * Shows the companies category catalog as an expandable tree inside a swipe-refresh wrapper.
 * Construction builds the views and an in-memory tree state, then starts a loader for the
 * top-level categories. That loader's callback adds each category as a level-0 node and hands its
 * details to the adapter. Tapping the plus button of a category that has children starts a
 * subcategory request, whose callback links each child under its parent id. The tree builder and
 * adapter are shared by both callbacks, and a plain item tap is passed to the registered selection
 * listener.
 */
package com.dalmevio.maller.views.CompaniesCatalog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.adapters.CompaniesCatalogTreeViewAdapter;
import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.data.CompaniesCategoryList;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Companies catalog screen class
 * 
 */
public class CompaniesCatalogLayout extends LinearLayout implements
		CompaniesCatalogTreeViewAdapter.OnItemTreeViewClickListener {
	public static final String TAG = CompaniesCatalogLayout.class
			.getSimpleName();

	private SwipeRefreshLayout swipeLayout;
	private TreeViewList treeViewList;
	private TreeStateManager<String> treeManager;
	private TreeBuilder<String> treeBuilder;
	private CompaniesCatalogTreeViewAdapter adapter;
	private OnCategorySelectListener listener;

	public CompaniesCatalogLayout(Context context) {
		super(context);
		setupLayout();
	}

	private void setupLayout() {
		swipeLayout = new SwipeRefreshLayout(getContext());

		// Pull-to-refresh only clears the spinner here; it does not request the categories again.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeLayout.setRefreshing(false);
			}
		});
		setGravity(Gravity.CENTER_HORIZONTAL);
		treeViewList = new TreeViewList(getContext());
		// The left padding is 20 density-independent pixels negative, which shifts the list left;
		// at density 2.0 that is -40 px.
		treeViewList.setPadding((int) (-20 * getResources()
				.getDisplayMetrics().density), 0, 0, 0);
		swipeLayout.addView(treeViewList);
		swipeLayout.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		addView(swipeLayout);

		// The builder and the adapter share this state manager, so nodes added through the builder
		// show up in the list.
		treeManager = new InMemoryTreeStateManager<String>();
		treeBuilder = new TreeBuilder<String>(treeManager);

		// The hosting context must be a FragmentActivity, or this cast and every later loader call
		// will fail.
		adapter = new CompaniesCatalogTreeViewAdapter(
				(FragmentActivity) getContext(), treeManager, 4);
		adapter.setOnItemClickListener(this);
		treeViewList.setAdapter(adapter);

		// The first request starts here, then the list is hidden behind the spinner until the
		// top-level callback calls hideProgressBar.
		requestCategories(null);

		showProgressBar();
	}

	private void showProgressBar() {
		swipeLayout.setRefreshing(true);
		treeViewList.setVisibility(GONE);
	}

	private void hideProgressBar() {
		swipeLayout.setRefreshing(false);
		treeViewList.setVisibility(VISIBLE);
	}

	/**
	 * The query always carries proc_name. It adds parent only for subcategory requests and hash
	 * only when the registration manager has one. A null parentId uses the top-level loader id,
	 * and any other value uses the subcategory id.
	 */
	private void requestCategories(String parentId) {

		List<NameValuePair> pair = new ArrayList<NameValuePair>();
		pair.add(new BasicNameValuePair("proc_name", "get_chapter_list"));
		if (parentId != null) {
			pair.add(new BasicNameValuePair("parent", parentId));
		}
		if (RegistrationManager.getInstance().getHash() != null) {
			pair.add(new BasicNameValuePair("hash", RegistrationManager
					.getInstance().getHash()));
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT",
				new BaseUrlParamsEntity("https://api.catalog.example/func/", pair));

		// initLoader reuses a loader that already exists under the same id, so a repeat only
		// fetches again because each callback destroys its loader when it finishes.
		if (parentId == null) {
			((FragmentActivity) getContext())
					.getSupportLoaderManager()
					.initLoader(
							ELoader.COMPANIES_CATALOG_CATEGORIES.getId(),
							bundle, categoriesCallback);
		} else {
			swipeLayout.setRefreshing(true);

			// A request for another category still under way is dropped, so this one is sent
			((FragmentActivity) getContext())
					.getSupportLoaderManager()
					.destroyLoader(ELoader.COMPANIES_CATALOG_SUBCATEGORIES.getId());
			((FragmentActivity) getContext())
					.getSupportLoaderManager()
					.initLoader(
							ELoader.COMPANIES_CATALOG_SUBCATEGORIES.getId(),
							bundle, subcategoriesCallback);
		}
	}

	@Override
	public void onItemClick(CategoryObject category, String hierarchy) {
		if (listener != null) {
			listener.onCategorySelected(category, hierarchy);
		}
	}

	@Override
	public void onPlusButtonClick(CategoryObject category) {
		// Categories not flagged as having children ignore the plus button.
		if (category.getHasChildrens()) {
			requestCategories(category.getId());
		}
	}

	/**
	 * Handles the top-level category response and offers a retry of the same request after any
	 * failure.
	 */
	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> categoriesCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			Logger.d(TAG, "create company categories loader");
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(
					getContext(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader,
				AsyncHttpGetResult data) {
			// The loader is destroyed first, so that the next initLoader with this id creates a
			// fresh request instead of returning the stored result.
			if (getContext() != null) {
				((FragmentActivity) getContext())
						.getSupportLoaderManager().destroyLoader(loader.getId());
				if (data.getException() == null) {
					CompaniesCategoryList result = new CompaniesCategoryList(
							data.getResult());
					// A response that is not OK and has an empty or null message shows no dialog
					// at all.
					if (result.isOK()) {
						List<CategoryObject> categoriesList = result.getList();

						for (int i = 0; i < categoriesList.size(); i++) {
							Logger.d(TAG, "categories list main category id "
									+ categoriesList.get(i).getId());
							// Each id is appended at level 0 in the order the server returned it.
							treeBuilder.sequentiallyAddNextNode(categoriesList
									.get(i).getId(), 0);
							adapter.addCategoryInfo(categoriesList.get(i));
						}
					} else {
						Logger.e(TAG, "is not OK");
						String message = result.getErrorMessage();
						if (message != null && message.length() > 0) {
							DialogManager.getInstance().showAlert(getContext(),
									message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Retry repeats the top-level request, which goes
											// through the same callback again.
											requestCategories(null);
										}
									},
									getContext().getString(R.string.retry));
						}
					}
				} else {
					Logger.e(TAG, "getException!=null");
					DialogManager.getInstance().showAlert(getContext(),
							data.getException().getMessage(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									requestCategories(null);
								}
							}, getContext().getString(R.string.retry));
				}
			}
			// The progress state is cleared even when the context check fails, so the tree becomes
			// visible in every case.
			hideProgressBar();
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}
	};

	/**
	 * Handles a subcategory response the same way, but errors show without a retry option. Only
	 * the swipe spinner is cleared here, because the tree is already visible.
	 */
	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> subcategoriesCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			Logger.d(TAG, "create company categories loader");
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(
					getContext(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader,
				AsyncHttpGetResult data) {
			if (getContext() != null) {
				((FragmentActivity) getContext())
						.getSupportLoaderManager().destroyLoader(loader.getId());
				if (data.getException() == null) {
					CompaniesCategoryList result = new CompaniesCategoryList(
							data.getResult());
					if (result.isOK()) {
						List<CategoryObject> categoriesList = result.getList();

						for (int i = 0; i < categoriesList.size(); i++) {
							Logger.d(TAG, "categories list category id "
									+ categoriesList.get(i).getId());
							// Each child is attached under the parent id the server reports for
							// it, not necessarily under the tapped category's id.
							treeBuilder.addRelation(categoriesList.get(i)
									.getParentId(), categoriesList.get(i)
									.getId());
							adapter.addCategoryInfo(categoriesList.get(i));
						}
					} else {
						Logger.e(TAG, "is not OK");
						String message = result.getErrorMessage();
						if (message != null && message.length() > 0) {
							DialogManager.getInstance().showAlert(getContext(),
									message);
						}
					}
				} else {
					Logger.e(TAG, "getException!=null");
					DialogManager.getInstance().showAlert(getContext(),
							data.getException().getMessage());
				}
			}
			swipeLayout.setRefreshing(false);
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}
	};

	/**
	 * Only one listener is held; a later call replaces the earlier one, and null turns selection
	 * callbacks off.
	 */
	public void setOnCategorySelectListener(OnCategorySelectListener l) {
		listener = l;
	}

	/**
	 * Receives the chosen category together with the hierarchy string supplied by the adapter.
	 */
	public interface OnCategorySelectListener {
		void onCategorySelected(CategoryObject category, String hierarchy);
	}
}
