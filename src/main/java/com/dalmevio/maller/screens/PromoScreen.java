/*
 * Runs the promo-code screen: it fetches the account's promo balance once the activity is created,
 * and it posts the entered code for activation when Send is pressed. Each request is built as a
 * Bundle holding a parcelable under "KEY_OBJECT". It is wrapped in a LoaderCommand with a loader
 * id and one of two callback objects, then queued on LoaderCommandManager. The callbacks build an
 * AsyncBaseLoader around an HTTP get or post object. When a result arrives, the callback destroys
 * its loader and then updates the UI or broadcasts an error intent. A successful activation starts
 * a new balance fetch. Both views are assigned in onCreateView and used later by the callbacks and
 * the click handler.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.asyncresults.AsyncHttpPostResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.data.BaseDataObject;
import com.dalmevio.maller.data.PromoInfo;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.HttpPostObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoScreen extends BaseFragmentScreen {

	/**
	 * Argument key; when the fragment arguments contain it, its char sequence prefills the code
	 * field.
	 */
	public static final String PROMO_CODE = "promo_code";

	private static final String TAG = PromoScreen.class.getSimpleName();

	/**
	 * Assigned in onCreateView and read by activatePromo, so activation only works after the view
	 * exists.
	 */
	private EditText promoCode;

	/**
	 * Assigned in onCreateView; the balance callback writes the fetched balance into it.
	 */
	private TextView balance;

	/**
	 * Callbacks for the balance request queued by getPromoInfo under ELoader.GET_PROMO_INFO.
	 */
	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getPromoInfoCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle args) {
			Logger.v("primary_test_log", "create category loader");
			// The args Bundle is handed to HttpGetObject as is; the request data comes from it.
			IExecuteObject<AsyncHttpGetResult> loaderObj = new HttpGetObject(
					args);
			return new AsyncBaseLoader<AsyncHttpGetResult>(
					getActivity(), loaderObj);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader,
				AsyncHttpGetResult data) {

			// A result can arrive after the fragment is detached, when getActivity() returns null;
			// the result is then dropped without any UI or broadcast.
			if (getActivity() != null) {

				// Destroying the loader once its result is handled leaves the id free, so a later
				// getPromoInfo call can run a new request under the same id.
				getActivity().getSupportLoaderManager().destroyLoader(
						ELoader.GET_PROMO_INFO.getId());

				// Two failure paths exist: a transport exception, or a parsed response whose
				// isOK() is false. Both send a broadcast built by
				// ErrorBroadcastReceiver.makeErrorIntent and tagged with the loader id.
				if (data.getException() == null) {
					PromoInfo promoInfo = new PromoInfo(data.getResult());
					if (promoInfo.isOK()) {
						balance.setText(promoInfo.getBalance());
					} else {
						getActivity()
								.sendBroadcast(
										ErrorBroadcastReceiver
												.makeErrorIntent(
														ELoader.GET_PROMO_INFO,
														promoInfo));
					}
				} else {
					// A HiddenException sends no broadcast, and the balance keeps its previous
					// text.
					if (!(data.getException() instanceof HiddenException)) {
						getActivity().sendBroadcast(
								ErrorBroadcastReceiver.makeErrorIntent(
										ELoader.GET_PROMO_INFO, data));
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

		}
	};

	/**
	 * Callbacks for the activation post queued by activatePromo under ELoader.ACTIVATE_PROMO.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> activatePromoCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {

		@Override
		public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle args) {
			IExecuteObject<AsyncHttpPostResult> loaderObj = new HttpPostObject(
					args);
			return new AsyncBaseLoader<AsyncHttpPostResult>(
					getActivity(), loaderObj);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPostResult> loader,
				AsyncHttpPostResult data) {

			if (getActivity() != null) {

				getActivity().getSupportLoaderManager().destroyLoader(
						ELoader.ACTIVATE_PROMO.getId());

				if (data.getException() == null) {
					// Anonymous subclass with an empty parse: the activation response is used only
					// for the status that isOK reports.
					BaseDataObject registerCodeCheck = new BaseDataObject(
							data.getResult()) {
						@Override
						protected void parse(JSONObject jObj)
								throws JSONException {

						}
					};
					if (registerCodeCheck.isOK()) {

						// Refetches the balance so it reflects the activated code, then shows a
						// confirmation dialog.
						getPromoInfo();
						DialogManager.getInstance().showInfo(getActivity(),
								getString(R.string.promo_activated));

					} else {
						getActivity().sendBroadcast(
								ErrorBroadcastReceiver.makeErrorIntent(
										ELoader.ACTIVATE_PROMO,
										registerCodeCheck));
					}
				} else {
					if (!(data.getException() instanceof HiddenException)) {
						getActivity().sendBroadcast(
								ErrorBroadcastReceiver.makeErrorIntent(
										ELoader.ACTIVATE_PROMO, data));
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

		}
	};

	/**
	 * Intentionally empty; the screen's input comes from getArguments in onCreateView.
	 */
	@Override
	public void setData(Bundle bundle) {
		// Do nothing here
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner,
			Bundle savedInstanceState) {

		// The screen layout goes into the container from getScreenContainer, but the base
		// container is what onCreateView returns as the fragment's view.
		View baseContainer = getBaseContainer(inflater);
		initClear();

		RelativeLayout screenContainer = getScreenContainer();

		// Inflated with a null parent, so the root's XML layout params are not resolved against a
		// parent; the view is then attached explicitly with addView.
		View screen = inflater.inflate(R.layout.promo_screen_layout, null);

		screenContainer.addView(screen);

		showHeaderText(getString(R.string.promo_title));

		TextView serviceRules = (TextView) screen
				.findViewById(R.id.serviceRules);
		// LinkMovementMethod makes link spans in the rules text clickable.
		serviceRules.setMovementMethod(LinkMovementMethod.getInstance());

		promoCode = (EditText) screen.findViewById(R.id.promoEditText);

		balance = (TextView) screen.findViewById(R.id.balance);

		Bundle bundle = getArguments();
		// Arguments are optional; without them the field keeps its layout text.
		if (bundle != null) {
			promoCode.setText(bundle.getCharSequence(PROMO_CODE));
		}

		View sendButton = screen.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activatePromo();
			}
		});

		showLeftButton(R.drawable.back_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return baseContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The balance fetch starts here, after onCreateView has assigned balance, so the callback
		// has a view to write to.
		getPromoInfo();
	}

	/**
	 * The procedure name and the registration hash both go as URL parameters to the API endpoint.
	 */
	private void getPromoInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("proc_name", "get_promo_info"));
		params.add(new BasicNameValuePair("hash", RegistrationManager
				.getInstance().getHash()));

		Bundle bundle = new Bundle();
		BaseUrlParamsEntity entity = new BaseUrlParamsEntity(
				"https://api.shopapp.example/func/", params);

		bundle.putParcelable("KEY_OBJECT", entity);

		LoaderCommand loaderCommand = new LoaderCommand();
		loaderCommand.setData(bundle).setLoaderCallback(getPromoInfoCallback)
				.setLoaderId(ELoader.GET_PROMO_INFO);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
	}

	/**
	 * The hash goes in the URL, while the procedure name and the code go in the body. The code is
	 * sent as typed, with no trimming or length check, so an empty field sends an empty code.
	 */
	private void activatePromo() {

		RegistrationManager registrationManager = RegistrationManager
				.getInstance();

		String hash = registrationManager.getHash();

		List<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();
		paramsUrl.add(new BasicNameValuePair("hash", hash));

		List<NameValuePair> paramsBody = new ArrayList<NameValuePair>();
		paramsBody.add(new BasicNameValuePair("proc_name",
				"activate_promocode_ext"));
		paramsBody.add(new BasicNameValuePair("code", promoCode.getText()
				.toString()));

		ParamsEntity postParamsEntity = new ParamsEntity(
				"https://api.shopapp.example/func/", paramsUrl, paramsBody);

		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT", postParamsEntity);

		LoaderCommand loaderCommand = new LoaderCommand();
		loaderCommand.setData(bundle)
				.setLoaderCallback(activatePromoCallback)
				.setLoaderId(ELoader.ACTIVATE_PROMO);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
	}
}
