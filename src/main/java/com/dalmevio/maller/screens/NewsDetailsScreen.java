/*
 * Shows one news item: the NewsObject passed in the arguments seeds the screen, then two loader
 * commands are queued, one that re-fetches the full item and one that fetches its comments. The
 * item callback swaps in the parsed object and fills the header, HTML body and photo gallery
 * through setData(NewsObject), while the comments callback rebuilds the comment list. Both
 * callbacks destroy their loader when a result arrives and broadcast failures through
 * ErrorBroadcastReceiver unless the exception is a HiddenException. The share and add-comment
 * buttons read the shared newsObject field, and scrollPosition is captured before another screen
 * is opened so the next onCreateView can scroll back.
 */
package com.dalmevio.maller.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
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
import com.dalmevio.maller.data.BaseDataObject;
import com.dalmevio.maller.data.CommentObject;
import com.dalmevio.maller.data.CommentsList;
import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.views.CommentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewsDetailsScreen extends BaseFragmentScreen {
	/**
	 * Argument key under which callers put the Parcelable NewsObject that onCreate reads.
	 */
	public static final String NEWS_OBJECT = "news_object";
	/**
	 * Saved-state key holding the item id; the scroll offset is restored only when it matches the
	 * current item.
	 */
	private static final String NEWS_ID = "NEWS_ID";
	private static final String SCROLL_POSITION = "SCROLL_POSITION";
	private static final String TAG = NewsDetailsScreen.class.getSimpleName();
	/* Views */
	private TextView journalCategoryText, newsTitleText, viewsNumber, commentsNumber, newsDate, mallerTitle, galleryTitle, locationText, dateText, phoneText;
	private WebView contentWebView;
	private ImageView locationImage, dateImage, phoneImage, commentsIcon, viewsIcon;
	private LinearLayout gallery;
	private LinearLayout pollContainer;
	private LinearLayout commentsContainer;
	private Button addCommentButton;
	private LinearLayout galleryContainer;
	private ViewGroup contactDataViewGroup;
	/* Scroll */
	private ScrollView scrollView;
	/**
	 * Vertical offset captured just before opening the comment or image screen, reapplied in
	 * onCreateView when there is no saved state; zero means nothing to restore.
	 */
	private int scrollPosition = 0;
	/* Data objects */
	private NewsObject newsObject;

	/**
	 * Runs the GET described by the bundle from getComments (comments URL plus expand=owner)
	 * through an AsyncBaseLoader.
	 */
	LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getCommentsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if (getActivity() != null) {
				// The loader is destroyed as soon as its result arrives, so the same id is free
				// for the next comments request.
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.NEWS_GET_COMMENTS.getId());
				Logger.d(TAG, data.getResult());
				if (data.getException() == null) {
					CommentsList commentsResult = new CommentsList(data.getResult());
					if (commentsResult.isOK()) {
						List<CommentObject> commentsList = commentsResult.getList();

						// Clearing first makes a repeated load replace the list instead of
						// appending to it.
						commentsContainer.removeAllViews();
						for (int i = 0; i < commentsList.size(); i++) {
							CommentItem comment = new CommentItem(getActivity(), commentsList.get(i));
							commentsContainer.addView(comment);
						}

					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.NEWS_GET_COMMENTS, commentsResult));
					}

				} else {
					// HiddenException failures are dropped silently; any other exception is
					// broadcast as an error.
					if (data.getException() instanceof HiddenException) {
						// do nothing

					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.NEWS_GET_COMMENTS, data));
					}
				}

			}

		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}
	};

	/**
	 * Fetches the full news item; the request bundle comes from BaseDataObject.getLoadCommand in
	 * loadNews.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loadNewsCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			Logger.v(TAG, "newsListCallback, onLoadFinished");
			if (getActivity() != null) {
				// Frees the LOAD_OBJECT id right away, as the comments callback does for its own
				// id.
				getActivity().getSupportLoaderManager().destroyLoader(ELoader.LOAD_OBJECT.getId());
				if (data.getException() == null) {
					// Only an OK response replaces the object the share and comment buttons read.
					NewsObject result = new NewsObject(data.getResult());
					if (result.isOK()) {
						newsObject = result;
						setData(newsObject);
					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.LOAD_OBJECT, result));
					}

				} else {
					if (data.getException() instanceof HiddenException) {
						// do nothing

					} else {
						getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.LOAD_OBJECT, data));
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// May stay null without arguments, in which case onActivityCreated starts no loads.
			newsObject = args.getParcelable(NEWS_OBJECT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
		View baseContainer = getBaseContainer(inflater);

		initClear();

		showRightButton(R.drawable.topbar_icon_share, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing does nothing while isLazy() is true; loadNewsCallback replaces the
				// object once a full OK response is parsed.
				if (!newsObject.isLazy()) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// The text is the share_news string followed by the title in double quotes,
					// e.g. Read "Spring sale".
					String text = String.format("%s \"%s\"", getString(R.string.share_news), newsObject.getTitle());
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.select_app)));
				}
			}
		});

		showLeftButton(R.drawable.back_button, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();

			}
		});

		RelativeLayout screenContainer = getScreenContainer();

		// Passing screenContainer as root attaches the layout to it, so the lookups below search
		// the container.
		View screen = inflater.inflate(R.layout.news_details_screen_layout, screenContainer);
		journalCategoryText = (TextView) screen.findViewById(R.id.journalCategoryText);
		newsTitleText = (TextView) screen.findViewById(R.id.newsTitleText);
		mallerTitle = (TextView) screen.findViewById(R.id.mallerTitle);
		newsDate = (TextView) screen.findViewById(R.id.newsDate);
		contentWebView = (WebView) screen.findViewById(R.id.contentWebView);
		galleryContainer = (LinearLayout) screen.findViewById(R.id.galleryContainer);
		galleryTitle = (TextView) galleryContainer.findViewById(R.id.galleryTitle);
		// The gallery title, contact data and poll block start hidden.
		galleryTitle.setVisibility(View.GONE);
		gallery = (LinearLayout) galleryContainer.findViewById(R.id.gallery);
		locationImage = (ImageView) screen.findViewById(R.id.locationImage);
		locationText = (TextView) screen.findViewById(R.id.locationText);
		dateImage = (ImageView) screen.findViewById(R.id.dateImage);
		dateText = (TextView) screen.findViewById(R.id.dateText);
		contactDataViewGroup = (ViewGroup) screen.findViewById(R.id.contactData);
		contactDataViewGroup.setVisibility(View.GONE);
		phoneImage = (ImageView) contactDataViewGroup.findViewById(R.id.phoneImage);
		phoneText = (TextView) contactDataViewGroup.findViewById(R.id.phoneText);
		pollContainer = (LinearLayout) screen.findViewById(R.id.pollContainer);
		pollContainer.setVisibility(View.GONE);
		commentsContainer = (LinearLayout) screen.findViewById(R.id.commentsContainer);
		viewsNumber = (TextView) screen.findViewById(R.id.viewsNumber);
		commentsNumber = (TextView) screen.findViewById(R.id.commentsNumber);
		addCommentButton = (Button) screen.findViewById(R.id.addCommentButton);
		addCommentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only users whose profile has been sent may comment; everyone else gets a warning
				// dialog.
				if (RegistrationManager.getInstance().isProfileSend()) {
					Bundle args = new Bundle();
					// CommentScreen receives the news id under resource_id.
					args.putString("resource_id", newsObject.getId());
					BaseFragmentScreen screen = new CommentScreen();
					screen.setArguments(args);
					// save scroll position
					scrollPosition = scrollView.getScrollY();
					((MainActivity) getActivity()).showScreen(screen);
				} else {
					DialogManager.getInstance().showInfo(getActivity(), getString(R.string.registration_warning));
				}

			}
		});
		scrollView = (ScrollView) screen.findViewById(R.id.journalScrollView);

		// Saved state takes precedence: after a rotation of the same item, e.g. NEWS_ID "42" with
		// current id "42", the saved offset is reapplied. The 500 ms delay matters because
		// ScrollView clamps scrollTo to its content height, which is small until the page has laid
		// out.
		if (savedInstanceState != null) {
			if (newsObject != null && newsObject.getId().equals(savedInstanceState.getString(NEWS_ID))) {
				final int position = savedInstanceState.getInt(SCROLL_POSITION);
				// restore the scroll position after a delay
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, position);
					}
				}, 500);
			}
		} else {
			// Without saved state, a fragment returning from a pushed screen reuses the offset
			// kept in the field.
			if (scrollPosition > 0) {
				final int position = scrollPosition;
				// restore the scroll position after a delay
				scrollView.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, position); 
					}
				}, 500);

			}
		}

		return baseContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both requests are keyed by the id of the object from the arguments.
		if (newsObject != null) {
			loadNews(newsObject.getId());
			getComments(newsObject.getId());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (newsObject != null) {
			outState.putString(NEWS_ID, newsObject.getId());
			// Nothing is saved without a news object, so restoration then finds no matching id.
			outState.putInt(SCROLL_POSITION, scrollView.getScrollY());
		}
	}

	/**
	 * Fills the header, counters, date, HTML body and gallery from a parsed item; called from
	 * loadNewsCallback after an OK response.
	 */
	@SuppressWarnings("deprecation")
	private void setData(NewsObject news) {
		showHeaderText(news.getTitle());
		newsTitleText.setText(news.getTitle());
		mallerTitle.setText(news.getAuthor());
		viewsNumber.setText(news.getViewsCount());
		commentsNumber.setText(news.getCommentsCount());
		journalCategoryText.setText(news.getFullCategoryName());
		// parse creation date
		try {
			// The creation date is Unix seconds as a string and is multiplied by 1000 for Date's
			// milliseconds, e.g. "1400000000" formats as 13/05/2014 in the default time zone. A
			// non-numeric string leaves newsDate unchanged.
			long lDate = Long.parseLong(news.getCreationDate());
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String creationDate = sdf.format(new Date(1000 * lDate));
			newsDate.setText(creationDate);
		} catch (NumberFormatException e) {
			// Do nothing
		}
		String htmlText = news.getFormattedText();
		// SINGLE_COLUMN is the deprecated setting the method-level annotation covers.
		contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// With a null base URL the HTML loads as about:blank.
		contentWebView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);

		final ArrayList<String> photos = news.getPhotos();
		// A null or empty photo list hides the whole gallery block. Otherwise every photo shares
		// one option set: the stub drawable while loading, for an empty URI and on failure, memory
		// and disk caching, a one-second fade-in and RGB_565 bitmaps.
		if (photos != null && photos.size() > 0) {
			// DisplayImageOptions
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_empty_stub) //
					.showImageForEmptyUri(R.drawable.photo_empty_stub) //
					.showImageOnFail(R.drawable.photo_empty_stub) //
					.cacheInMemory(true) //
					.cacheOnDisk(true) //
					.considerExifParams(true) //
					.displayer(new FadeInBitmapDisplayer(1000)) //
					.bitmapConfig(Bitmap.Config.RGB_565) //
					.build();

			for (int i = 0; i < photos.size(); i++) {
				// The loop index is copied to a final so each click handler opens the pager at its
				// own photo.
				final int index = i;
				String photoId = photos.get(i);

				ImageView photo = new ImageView(getActivity());

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

				photo.setLayoutParams(params);
				photo.setAdjustViewBounds(true);
				// The URL is built from the photo id and also stored as the view's tag.
				String imageUrl = "http://shop.example/photo/" + photoId + "/?orig=true&size=" + photo.getHeight();

				photo.setTag(imageUrl);
				// Init image preview
				ImageLoader.getInstance().displayImage(imageUrl, photo, options);

				gallery.addView(photo);

				photo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The pager gets the raw photo id list, not the built URLs, plus the
						// tapped index; the scroll offset is saved before the screen switch so it
						// can be restored on return.
						Bundle args = new Bundle();
						args.putStringArrayList("image_urls", photos);
						args.putInt("state_position", index);
						BaseFragmentScreen screen = new ImagePagerScreen();
						screen.setArguments(args);
						// save scroll position
						scrollPosition = scrollView.getScrollY();
						((MainActivity) getActivity()).showScreen(screen);

					}
				});
			}

		} else {
			galleryContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * No-op override of the base-class hook; this screen updates only through setData(NewsObject).
	 */
	@Override
	public void setData(Bundle bundle) {

	}

	private void loadNews(String newsId) {
		// The command carries the registration hash and the item id, with loadNewsCallback as its
		// callback.
		LoaderCommand loaderCommand = BaseDataObject.getLoadCommand(loadNewsCallback, RegistrationManager.getInstance().getHash(), newsId);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
	}

	private void getComments(String newsId) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("expand", "owner"));
		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop.example/" + newsId + "/comments/", pairs));
		LoaderCommand loaderCommand = new LoaderCommand();
		// The loader id must match the one getCommentsCallback destroys.
		loaderCommand.setData(bundle).setLoaderCallback(getCommentsCallback).setLoaderId(ELoader.NEWS_GET_COMMENTS);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);

	}

}
