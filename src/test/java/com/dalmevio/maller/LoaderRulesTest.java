/*
 * Runs a countries request the way screens do. run builds a LoaderCommand with the GET_COUNTRIES
 * id, the shared callbacks and a bundle carrying the URL, and hands it to LoaderCommandManager,
 * which setUp pointed at a fresh BaseFragmentActivity. The callbacks create an AsyncBaseLoader
 * over an HttpGetObject, collect every delivered result in answers, and note whether any arrived
 * off the main thread. The tests check that a loader with the same id delivers its kept result
 * again until it is destroyed, and that a failed connection comes back as a HiddenException with
 * no result.
 */
package com.dalmevio.maller;

import static com.dalmevio.maller.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.data.CountryList;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A request run as the screens run it: a LoaderCommand through LoaderCommandManager and an
 * AsyncBaseLoader on the activity's loaders, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderRulesTest {

	private BaseFragmentActivity activity;
	private final List<AsyncHttpGetResult> answers = new ArrayList<>();
	private boolean onMainThread = true;

	private final LoaderManager.LoaderCallbacks<AsyncHttpGetResult> callbacks = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			return new AsyncBaseLoader<AsyncHttpGetResult>(activity, new HttpGetObject(bundle));
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			// Stays true only while every delivery has come on the main looper.
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			answers.add(data);
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
		// LoaderCommandManager is a singleton and must be given this activity before any command
		// is added.
		LoaderCommandManager.getInstance().setActivity(activity);
	}

	private void run(String url) {
		Bundle bundle = new Bundle();
		// onCreateLoader passes this bundle unchanged to HttpGetObject, which takes the URL from
		// KEY_OBJECT.
		bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity(url, null));
		LoaderCommandManager.getInstance().addLoaderCommand(new LoaderCommand()
				.setLoaderId(ELoader.GET_COUNTRIES).setLoaderCallback(callbacks).setData(bundle));
	}

	@Test
	public void anAnswerIsKeptUntilItsLoaderIsDestroyed() {
		run("http://api.shop.example/list/countries/");
		waitFor(() -> answers.size() == 1);
		assertTrue(onMainThread);
		assertTrue(new CountryList(answers.get(0).getResult()).getList().size() > 0);

		run("http://api.shop.example/list/countries/");
		waitFor(() -> answers.size() == 2);
		// Same loader id and not destroyed: the result object delivered first is delivered again.
		assertSame(answers.get(0), answers.get(1));

		activity.getSupportLoaderManager().destroyLoader(ELoader.GET_COUNTRIES.getId());
		run("http://api.shop.example/list/countries/");
		waitFor(() -> answers.size() == 3);
		// After destroyLoader a new loader runs, giving a different object with the same body.
		assertNotSame(answers.get(0), answers.get(2));
		assertEquals(answers.get(0).getResult(), answers.get(2).getResult());
	}

	@Test
	public void aTransportFailureComesBackAsTheResultsException() {
		// Nothing listens on port 1, so the connection fails before any HTTP answer arrives.
		run("http://api.shop.example:1/list/countries/");
		waitFor(() -> answers.size() == 1);
		assertNull(answers.get(0).getResult());
		assertTrue(answers.get(0).getException() instanceof HiddenException);
	}
}
