/*
 * Shows the signed-in user's profile and lets them replace the profile photo. Views are first
 * filled from RegistrationManager's cached state, and then startLoadProfile refreshes the profile
 * from the server. On a good reply, getProfileCallback caches the profile and calls loadUserImage,
 * which downloads the photo through getUserImageCallback. Picking a photo stores a path and bitmap
 * in onActivityResult. Save then uploads it through uploadPhotoCallback, which attaches the photo
 * to the cached profile and queues a save handled by setProfileCallback. Every request is queued
 * as a LoaderCommand, and failures are sent as error broadcasts except for HiddenException.
 */
package com.dalmevio.maller.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.asyncresults.AsyncHttpPostResult;
import com.dalmevio.async.asyncresults.AsyncHttpPutResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.data.PhotoObject;
import com.dalmevio.maller.data.ProfileObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetFile;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.HttpPostMultipartObject;
import com.dalmevio.maller.executeobjects.HttpPutObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.utils.PhotoPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps the picked photo's path and decoded bitmap between onActivityResult and the Save click, so
 * that state lives only as long as this fragment instance.
 */
@Deprecated
public class ProfileScreen extends BaseFragmentScreen {

	private static final String TAG = ProfileScreen.class.getSimpleName();
	
	/**
	 * Set only when the image loader finishes decoding a picked photo; Save does nothing while
	 * this is null.
	 */
	private Bitmap loadedImage = null;
	/**
	 * Path of the picked file, handed to the upload request as the file to send.
	 */
	private String loadedImagePath = null;

	/**
	 * Set from the uploaded photo's id once the upload reply parses as OK.
	 */
	private String imageId = null;
	
	private ImageView userImage;
	private TextView txtFirstName;
	private TextView txtLastName;
	private TextView txtPhone;
	private TextView txtCity;
	private TextView txtBirthday;
	
	/**
	 * The same picker instance starts the pick and later reads the result, so it must be kept on
	 * the fragment rather than created per click.
	 */
	private PhotoPicker photoPicker = new PhotoPicker();

	/**
	 * The bundle becomes the fragment arguments, so the platform can restore it when it recreates
	 * the fragment.
	 */
	public static ProfileScreen newInstance(Bundle extras) {

		ProfileScreen screen = new ProfileScreen();
		screen.setArguments(extras);

		return screen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner,
			Bundle savedInstanceState) {
		View baseContainer = getBaseContainer(inflater);

		initClear();

		RelativeLayout screenContainer = getScreenContainer();
		// Inflated without a parent and then added to the base class's screen container below, so
		// the profile layout sits inside the shared screen frame.
		View screen = inflater.inflate(R.layout.profile_screen_layout, null);

		screenContainer.addView(screen);

		userImage = (ImageView) screen.findViewById(R.id.userImage);
		
		txtBirthday = (TextView) screen.findViewById(R.id.txtBirthday);
		txtCity = (TextView) screen.findViewById(R.id.txtCity);
		txtFirstName = (TextView) screen.findViewById(R.id.txtFirstName);
		txtLastName = (TextView) screen.findViewById(R.id.txtLastName);
		txtPhone = (TextView) screen.findViewById(R.id.txtPhone);

		// Delegates to the activity's normal back handling instead of finishing anything here.
		showLeftButton(R.drawable.back_button, new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				getActivity().onBackPressed();
			}
		});
		
		Button btnSave = (Button) screen.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A click can arrive after the fragment is detached, when there is no activity to
				// show dialogs or run loaders.
				if(getActivity() != null) {

					// Without a decoded picked photo the button does nothing; the text fields are
					// never sent from here, and saving the profile only happens after a successful
					// upload.
					if(loadedImage != null) {
						// This progress dialog stays up until uploadPhotoCallback dismisses it
						// when the upload finishes.
						DialogManager.getInstance().showProgress(getActivity());
						Bundle bundle = new Bundle();
						// The loader's execute object reads its request from "KEY_OBJECT"; here
						// that is the upload URL and the picked file path, with no extra
						// parameters.
						bundle.putParcelable(
								"KEY_OBJECT",
								new BaseUrlParamsEntity("http://shop.example/upload/photo/",
										loadedImagePath, null));

						LoaderCommand loaderCommand = new LoaderCommand();
						loaderCommand.setData(bundle)
								.setLoaderCallback(uploadPhotoCallback)
								.setLoaderId(ELoader.UPLOAD_IMAGE);
						// Requests are queued through LoaderCommandManager rather than started
						// directly; the command pairs the bundle, the callback and the loader id.
						LoaderCommandManager.getInstance().addLoaderCommand(
								loaderCommand);
					}
				}
			}
		});
		
		Button btnPhoto = (Button) screen.findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(getActivity() != null) {
					
					// The result of the pick comes back through onActivityResult.
					photoPicker.pickPhoto(getActivity());
					
				}
			}
		});
		
		RegistrationManager.getInstance().printState();
		
		return baseContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		showHeaderText(getActivity().getResources().getString(R.string.header_profile));


		// Cached values are shown at once so the screen is not empty while the network refresh in
		// startLoadProfile runs.
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		txtBirthday.setText(registrationManager.getBirthday());
		txtCity.setText(registrationManager.getCityName());
		txtFirstName.setText(registrationManager.getFirstName());
		txtLastName.setText(registrationManager.getLastName());
		txtPhone.setText(registrationManager.getPhoneNumber());

		userImage.setImageBitmap(registrationManager.getUserImage());

		registrationManager.printState();
		
		startLoadProfile();
	}

	@Override
	public void setData(Bundle bundle) {

	}
	
	// ========================= on activity result
	/** Activity Code should invoke this method to notify the result of the activity execution.
     * @param requestCode -  ACTIVITY_REQUEST_CODE
     * @param resultCode - ACTIVITY_RESULT_CODE
     * @param data - Return data (if any) from activity.
     */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK is handled, so a cancelled pick keeps any earlier selection unchanged.
    super.onActivityResult(requestCode, resultCode, data);
    Logger.d(TAG, "onActivityResult called");
    if(Activity.RESULT_OK == resultCode){
            // The picker turns the returned intent and request code into a file path on disk.
            loadedImagePath = photoPicker.getFileFromActivityResult(getActivity(), data, requestCode);
            	
            ImageLoader imageLoader = ImageLoader.getInstance();
            	
            // The bitmap is decoded to fit 100 by 100, so the image kept for upload caching is a
            // small preview rather than the full photo.
            ImageSize targetSize = new ImageSize(100, 100); // result Bitmap will be fit to this size
            	
            // The stub is shown while loading, for an empty URI and on failure; RGB_565 uses two
            // bytes per pixel, and EXIF orientation is applied.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_stub) // resource or drawable
                .showImageForEmptyUri(R.drawable.photo_stub) // resource or drawable
                .showImageOnFail(R.drawable.photo_stub) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
            	
            Uri uri = Uri.fromFile(new File(loadedImagePath));
            	
            // Loading is asynchronous, so loadedImage changes only when this listener's completion
            // callback runs.
            imageLoader.loadImage(uri.toString(), targetSize, options, new SimpleImageLoadingListener(){
            	@Override
            	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            		super.onLoadingComplete(imageUri, view, loadedImage);
            					        			
        			userImage.setImageBitmap(loadedImage);
        				
        			// Qualified with the outer class because the callback parameter has the same
        			// name as the field.
        			ProfileScreen.this.loadedImage = loadedImage;
        											
            	}
			});
    }
	}
	
	/**
	 * Runs the profile GET and, on success, stores the result as the app-wide profile.
	 */
	private LoaderCallbacks<AsyncHttpGetResult> getProfileCallback = new LoaderCallbacks<AsyncHttpGetResult>() {

		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {

			IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(
					bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(
					getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader,
				AsyncHttpGetResult data) {

			if (getActivity() != null) {

				// Destroying the loader lets the next GET_PROFILE command build a fresh loader
				// instead of getting this finished result again.
				getActivity().getSupportLoaderManager().destroyLoader(
						ELoader.GET_PROFILE.getId());

				// A null exception means the HTTP call worked, but the body may still report an
				// error, which isOK checks; a HiddenException is dropped without a broadcast.
				if (data.getException() == null) {

					String result = data.getResult();
					Logger.v(TAG, "result: " + result);

					ProfileObject profile = new ProfileObject(data.getResult());

					if (profile.isOK()) {

						RegistrationManager.getInstance().setProfile(profile);
						
						RegistrationManager.getInstance().updateUserInfoByProfile(profile, null);

						// A download is started only when the profile names a photo id; otherwise
						// the cached image is shown again.
						if (profile.getPhoto() != null
								&& profile.getPhoto().getId() != null) {
							loadUserImage();
						} else {
							userImage.setImageBitmap(RegistrationManager.getInstance().getUserImage());
						}
					} else {

						Logger.d(TAG, profile.getErrorMessage());

						getActivity()
								.sendBroadcast(
										ErrorBroadcastReceiver.makeErrorIntent(
												ELoader.GET_PROFILE, profile));
					}
				} else if (!(data.getException() instanceof HiddenException)) {

					// send error to broadcast
					getActivity()
							.sendBroadcast(
									ErrorBroadcastReceiver.makeErrorIntent(
											ELoader.GET_PROFILE, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

		}
	};

	/**
	 * Builds the profile request from the stored hash, asking for email, city, phone and logo to
	 * be expanded in the reply.
	 */
	private void startLoadProfile() {

		List<NameValuePair> params = null;

		String hash = RegistrationManager.getInstance().getHash();

		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("proc_name",
				"get_profile"));
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("expand", "contact_email,default_city,contact_phone,logo_profile"));

		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity(
				"https://api.shop.example/me/", params));

		LoaderCommand loaderCommand = new LoaderCommand();
		loaderCommand.setData(bundle).setLoaderCallback(getProfileCallback)
				.setLoaderId(ELoader.GET_PROFILE);

		// With no hash nothing is sent; the command is recorded as failed and an APIWrongKeyError
		// broadcast is sent instead.
		if (hash != null) {
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);

		} else {
			LoaderCommandManager.getInstance().addLoaderCommandToFail(
					loaderCommand);
			getActivity()
					.sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(
							ELoader.GET_PROFILE, "APIWrongKeyError",
							"APIWrongKeyError"));
		}
	}

	

	/**
	 * Sends the picked photo as a multipart POST and starts the profile save when the server
	 * accepts it.
	 */
	private LoaderCallbacks<AsyncHttpPostResult> uploadPhotoCallback = new LoaderCallbacks<AsyncHttpPostResult>() {

		@Override
		public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle bundle) {

			IExecuteObject<AsyncHttpPostResult> object = new HttpPostMultipartObject(
					bundle);
			return new AsyncBaseLoader<AsyncHttpPostResult>(
					getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPostResult> loader,
				AsyncHttpPostResult data) {

			if (getActivity() != null) {

				// Closes the progress dialog opened by the Save click, whatever the outcome.
				DialogManager.getInstance().dismiss();

				getActivity().getSupportLoaderManager().destroyLoader(
						ELoader.UPLOAD_IMAGE.getId());

				if (data.getException() == null) {

					String result = data.getResult();
					Logger.v(TAG, "result: " + result);

					PhotoObject photoObject = new PhotoObject(data.getResult());

					if (photoObject.isOK()) {
						
						// The upload command is removed from the manager only on success, so
						// failed uploads stay registered with it.
						LoaderCommandManager.getInstance().delLoaderCommand(ELoader.UPLOAD_IMAGE);

						imageId = photoObject.getId();
						
						// The picked preview bitmap becomes the cached user image once the server
						// has accepted the file.
						RegistrationManager.getInstance().setUserImage(loadedImage);
						
						ProfileObject profile = RegistrationManager.getInstance().getProfileObject();
						
						if(profile != null){
							
							// Attaching the photo to the cached profile means the save command
							// built from RegistrationManager state carries the new photo.
							profile.setPhoto(photoObject);
							
							LoaderCommand loaderCommand = RegistrationManager.getInstance().getSaveProfileCommand(setProfileCallback);
							LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
							
						} else {
							// Without a cached profile the save step is skipped and only a log
							// entry is written.
							Logger.e(TAG, "profile must be!");
						}
						
					} else {

						Logger.d(TAG, photoObject.getErrorMessage());

						getActivity()
								.sendBroadcast(
										ErrorBroadcastReceiver.makeErrorIntent(
												ELoader.UPLOAD_IMAGE,
												photoObject));
					}
				} else if (!(data.getException() instanceof HiddenException)) {

					getActivity()
							.sendBroadcast(
									ErrorBroadcastReceiver.makeErrorIntent(
											ELoader.UPLOAD_IMAGE, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

		}
	};

	/**
	 * Sends the profile with a PUT and, when the reply parses as OK, leaves the screen.
	 */
	private LoaderCallbacks<AsyncHttpPutResult> setProfileCallback = new LoaderCallbacks<AsyncHttpPutResult>() {

		@Override
		public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle) {

			IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(
					bundle);
			return new AsyncBaseLoader<AsyncHttpPutResult>(
					getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPutResult> loader,
				AsyncHttpPutResult data) {

			if (getActivity() != null) {

				getActivity().getSupportLoaderManager().destroyLoader(
						ELoader.SET_PROFILE.getId());

				if (data.getException() == null) {

					String result = data.getResult();
					Logger.v(TAG, "result: " + result);

					ProfileObject profileObject = new ProfileObject(data.getResult());
					
					if (profileObject.isOK()) {
						
						((MainActivity) getActivity()).back();
						
					} else {

						Logger.d(TAG, profileObject.getErrorMessage());

						getActivity()
								.sendBroadcast(
										ErrorBroadcastReceiver.makeErrorIntent(
												ELoader.SET_PROFILE,
												profileObject));
					}

				} else if (!(data.getException() instanceof HiddenException)) {

					// send error through BroadcastReceiver
					getActivity()
							.sendBroadcast(
									ErrorBroadcastReceiver.makeErrorIntent(
											ELoader.SET_PROFILE, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpPutResult> loader) {

		}
	};
	
	/**
	 * user image load loader callback
	 */
	private LoaderCallbacks<AsyncHttpGetResult> getUserImageCallback = new LoaderCallbacks<AsyncHttpGetResult>() {

		// HttpGetFile downloads to a file, so the result string here is a local path, not a
		// response body.
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {

			IExecuteObject<AsyncHttpGetResult> object = new HttpGetFile(
					bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(
					getActivity(), object);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader,
				AsyncHttpGetResult data) {

			if (getActivity() != null) {
				
				// Dismisses any progress dialog that is showing when the download finishes.
				DialogManager.getInstance().dismiss();

				if (data.getException() == null) {

					String path = data.getResult();

					Logger.d(TAG, "getUserImageCallback.onLoadFinished.path: " + path);

					// decodeFile returns null when the file is missing or not an image, which
					// leads to the fallback branch.
					Bitmap bmp = BitmapFactory.decodeFile(path);

					if (bmp != null) {
						
						RegistrationManager.getInstance().setUserImage(bmp);

						userImage.setImageBitmap(bmp);
					} else {
						// On a bad file the previously cached image is shown, and the cache is
						// left unchanged.
						userImage.setImageBitmap(RegistrationManager.getInstance().getUserImage());
						Logger.e(TAG, "is not image: " + path);
					}

				} else if (!(data.getException() instanceof HiddenException)) {

					// send error through BroadcastReceiver
					getActivity()
							.sendBroadcast(
									ErrorBroadcastReceiver.makeErrorIntent(
											ELoader.GET_USER_IMAGE, data));
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

		}
	};
	
	/**
	 * Queues a download of the profile photo and returns quietly when there is no cached profile,
	 * no photo or no photo id.
	 */
	public void loadUserImage() {

		RegistrationManager registrationManager = RegistrationManager.getInstance();
		
		ProfileObject profileObject = registrationManager.getProfileObject();
		
		if(profileObject == null || profileObject.getPhoto() == null){
			return;
		}
		
		String id = registrationManager.getProfileObject().getPhoto().getId();
		
		if (id != null) {
			
			// The command is built by RegistrationManager from the photo id and the value 100,
			// with getUserImageCallback receiving the downloaded file.
			LoaderCommand loaderCommand = registrationManager.getDownloadUserPhotoCommand(id, 100, getUserImageCallback);
			LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
			
		}
	}

}
