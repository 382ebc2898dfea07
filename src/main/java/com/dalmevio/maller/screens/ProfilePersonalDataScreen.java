/*
 * Runs one profile form in two modes, chosen by the EDIT_MODE argument: registration, which also
 * shows login, password and email fields, and editing, which hides them and first fetches the
 * current profile from the server. Field values pass between the views and the RegistrationManager
 * singleton, with load copying the manager into the views and update copying the views into the
 * manager. Server work is queued as LoaderCommand objects on LoaderCommandManager. Each loader
 * callback starts the next step when it succeeds, in the order hash exchange, email creation,
 * optional photo upload, then profile save, which ends by opening ProfileTabScreen. Failures are
 * sent out as error broadcasts through ErrorBroadcastReceiver instead of being handled on this
 * screen.
 */
package com.dalmevio.maller.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalmevio.async.asyncresults.AsyncHttpDeleteResult;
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
import com.dalmevio.maller.data.AreaObject;
import com.dalmevio.maller.data.BaseDataObject;
import com.dalmevio.maller.data.EmailObject;
import com.dalmevio.maller.data.PhotoObject;
import com.dalmevio.maller.data.ProfileObject;
import com.dalmevio.maller.data.SessionHash;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpDeleteObject;
import com.dalmevio.maller.executeobjects.HttpGetFile;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.HttpPostMultipartObject;
import com.dalmevio.maller.executeobjects.HttpPostObject;
import com.dalmevio.maller.executeobjects.HttpPutObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.utils.PhotoPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfilePersonalDataScreen extends BaseFragmentScreen {
	private static final String TAG = ProfilePersonalDataScreen.class.getSimpleName();
	
	/**
	 * Bundle key for loadedImagePath, so that a picked photo survives recreation of the fragment
	 * and is decoded again in onCreateView.
	 */
	private static final String BUNDLE_LOADED_IMAGE_PATH = "loadedImagePath";
	/**
	 * Argument key read in onCreateView; true selects the edit flow, and a missing argument or
	 * false selects the registration flow.
	 */
	public static final String EDIT_MODE = "edit_mode";	
	
	/**
	 * One picker instance both starts the pick in the image click listener and turns the result
	 * into a file path in onActivityResult.
	 */
	private PhotoPicker photoPicker = new PhotoPicker();

	private ImageView userImage;
	private TextView changeUserImage;
	private ScrollView scrollView;
	
	private EditText txtFirstName;
	private EditText txtLastName;
	/**
	 * Static so that the static DatePickerFragment, which holds no reference to this screen, can
	 * write the chosen date; it points at the field of whichever screen last ran onCreateView.
	 */
	private static EditText txtBirthDay;
	private EditText txtCity;	
	/**
	 * Set only through setCity. validate requires it to be non-null, and update copies it to
	 * RegistrationManager only when it is present.
	 */
	private AreaObject city;	
	private RadioButton rbMan;
	private RadioButton rbWoman;
	private Button btnEdit;

	private EditText txtLogin;
	private EditText txtPassword1;
	private EditText txtPassword2;
	private EditText txtEmail;
	private Button btnRegistration;
	private Button btnDelete;
	private TextView lblRules;
	
	private boolean editMode;
	
	/**
	 * Colored error texts built in onCreate and handed to setError by validate; being static, they
	 * are shared by every instance of the screen.
	 */
	private static SpannableStringBuilder errorMessage;
	private static SpannableStringBuilder errorMessagePasswordNotEqual;
	private static SpannableStringBuilder errorMessageGenderMustBe;
	
	/**
	 * Local path of the photo the user picked. It stays null until a pick succeeds or a saved path
	 * is restored.
	 */
	private String loadedImagePath;	
	/**
	 * Bitmap that setPhotoImage decodes from loadedImagePath. Whether it is null decides in
	 * sendProfile whether an upload comes before the save.
	 */
	private Bitmap loadedImage;
	/**
	 * Set when a saved photo path is restored or when synchronizeProfile is triggered, so
	 * onActivityCreated does not fetch the profile again.
	 */
	private boolean alreadyLoaded;

	/**
	 * Server id of the photo uploaded from this screen, filled by uploadPhotoCallback and passed
	 * to the save command; it stays null when nothing was uploaded.
	 */
	private String imageId;
	
	/**
	 * Date dialog for the birthday field. It writes its result straight into the static
	 * txtBirthDay.
	 */
	public static class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, and DatePickerDialog also takes a zero-based month, so
			// the value is passed on unchanged.
			int month = c.get(Calendar.MONTH);	
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Gives day.month.year with zero padding and adds one to the zero-based month; for
			// example year 1990, month 2 and day 5 give "05.03.1990".
			String date = String.format("%02d.%02d.%04d", day, month+1, year);

			txtBirthDay.setText(date);
		}

	}
	
	/**
	 * Uses the child fragment manager, so the dialog belongs to this fragment rather than to the
	 * activity.
	 */
	public void showDatePickerDialog(View v){
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getChildFragmentManager(), "datePicker");
	}
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One error color is shared by all messages. Each message gets its own span covering the
		// whole text, from 0 to its length, so setError shows all of it in that color.
		int errorColor = getResources().getColor(R.color.error_red_color);
		
		String message = "Поле должно быть заполнено";
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(errorColor);		
		errorMessage = new SpannableStringBuilder(message);
		errorMessage.setSpan(foregroundColorSpan, 0, message.length(), 0);
		
		message = "Пароли должны совпадать";
		ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(errorColor);		
		errorMessagePasswordNotEqual = new SpannableStringBuilder(message);
		errorMessagePasswordNotEqual.setSpan(foregroundColorSpan1, 0, message.length(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {		
		// The arguments are read before inflation because editMode picks the header text and which
		// sections are visible below.
		Bundle args = getArguments();
		if(args!=null){
			editMode = args.getBoolean(EDIT_MODE, false);			
		}		
		View baseContainer = getBaseContainer(inflater);		

		initClear();
		
		RelativeLayout screenContainer = getScreenContainer();
		// When a root is given, inflate attaches the layout to that root and returns the root, so
		// the lookups below search the whole screen container.
		View screen = inflater.inflate(R.layout.profile_personal_data_screen_layout, screenContainer);	

		showHeaderText(getString(editMode ? R.string.edit_profile : R.string.header_profile));
		
		scrollView = (ScrollView) screen.findViewById(R.id.scrollView1);
		
		userImage = (ImageView) screen.findViewById(R.id.userImage);
		
		changeUserImage = (TextView)screen.findViewById(R.id.changeUserImageTextView);
		
		View.OnClickListener imageListener = new View.OnClickListener(){            

            @Override
            public void onClick(View v) {
            		// A click can arrive after the fragment is detached, when getActivity returns
            		// null; in that case the picker is not started.
            		if(getActivity()==null){
            			return;
            		}
                    photoPicker.pickPhoto(getActivity());
            }
        };		
        
		changeUserImage.setOnClickListener(imageListener);	        
		userImage.setOnClickListener(imageListener);	        

		
		txtFirstName = (EditText) screen.findViewById(R.id.txtFirstName);
		txtLastName = (EditText) screen.findViewById(R.id.txtLastName);
		txtBirthDay = (EditText) screen.findViewById(R.id.txtBirthday);				
		// The birthday is chosen only through the date dialog; a click on the field opens the
		// dialog.
		txtBirthDay.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	       
	           showDatePickerDialog(v);
	        }
	    });
		rbMan = (RadioButton) screen.findViewById(R.id.rbMan);
		rbWoman = (RadioButton) screen.findViewById(R.id.rbWoman);

		txtCity = (EditText) screen.findViewById(R.id.txtCity);				
		txtCity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens AreaScreen with a "request" argument; the chosen area comes back to this
				// screen through setCity.
				Bundle bundle = new Bundle();
				bundle.putString("request", "Выбор страны");
				BaseFragmentScreen fragment = new AreaScreen();			
				fragment.setArguments(bundle);			
				((MainActivity) getActivity()).showScreen(fragment);
			}
		});	
		// city is a field and outlives the view, so a rebuilt view gets the name back here; load
		// at the end of this method then sets the text again from RegistrationManager.
		if(city!=null)txtCity.setText(city.getName());				
		
		btnEdit = (Button) screen.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// update runs first because sendProfile and saveProfile read the edited values
				// from RegistrationManager. This path does not call validate.
				update();
				sendProfile();
			}
		});		
		
		txtLogin = (EditText) screen.findViewById(R.id.txtLogin);
		txtPassword1 = (EditText) screen.findViewById(R.id.txtPassword1);
		txtPassword2 = (EditText) screen.findViewById(R.id.txtPassword2);
		txtEmail = (EditText) screen.findViewById(R.id.txtEmail);
		
		btnRegistration = (Button) screen.findViewById(R.id.btnRegistration);
		lblRules = (TextView)screen.findViewById(R.id.lblRules);
		// LinkMovementMethod makes the links inside the rules label respond to taps.
		lblRules.setMovementMethod(LinkMovementMethod.getInstance());
		btnRegistration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() == null){
					return;
				}
				
				// validate marks every empty or mismatched field before it returns, so the user
				// sees all errors at once.
				if(!validate()){
					return;
				}
				
				// Registration continues from the first unfinished step. A pending temporary hash
				// is exchanged first, and its callback then sends the email. Without one, an
				// unsent email is sent, and its callback then sends the profile. Without either,
				// the profile is sent. When the manager reports all steps done, the click changes
				// only the stored values.
				update();
				RegistrationManager registrationManager = RegistrationManager.getInstance();
				String hashTemp = registrationManager.getTemporaryHash();
				
				if(hashTemp!=null){
					String phone = registrationManager.getPhoneNumber();
					String login = registrationManager.getLogin();
					String password = registrationManager.getPassword();
					LoaderCommand command = RegistrationManager.getInstance().getHashByTemporaryHashCommand(phone, hashTemp, login, password, getHashByTempHashLoaderCallback);
					LoaderCommandManager.getInstance().addLoaderCommand(command);					
				}else if(!registrationManager.isEmailSend()){
					sendEmailObject();
				}else if(!registrationManager.isProfileSend()){
					sendProfile();
				}	
			}
		});
		
		btnDelete = (Button) screen.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() != null){
					deleteAccount();
				}
			}
		});		

		// The back button hands off to the activity's normal back handling.
		showLeftButton(R.drawable.back_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		// In edit mode the registration section (login, passwords, email, rules) is hidden and
		// only the edit button is shown; registration mode does the reverse.
		if(editMode){
			btnEdit.setVisibility(View.VISIBLE);
			screen.findViewById(R.id.registrationData).setVisibility(View.GONE);			
		}else{
			btnEdit.setVisibility(View.GONE);		
			screen.findViewById(R.id.registrationData).setVisibility(View.VISIBLE);
		}
		
		if(savedInstanceState!=null){
			// A saved path means the user had picked a photo, so it is decoded again and the
			// profile fetch in onActivityCreated is skipped.
			loadedImagePath = savedInstanceState.getString(BUNDLE_LOADED_IMAGE_PATH);					
			if(loadedImagePath!=null){
				alreadyLoaded = true;
				setPhotoImage();
			}
		}
		
		// Fills the views from RegistrationManager. On a fresh instance loadedImage is null, so
		// the stored user image shows until setPhotoImage's asynchronous load finishes.
		load();
		
		return baseContainer;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// The profile is fetched once per fresh edit-mode instance: not after recreation, when
		// savedInstanceState is non-null, and not when a photo was already restored.
		if(editMode && savedInstanceState == null && !alreadyLoaded){
			alreadyLoaded = true;
			synchronizeProfile();
		}
	}

	@Override	
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// Stores null when no photo was picked, which restores as having no photo.
		outState.putString(BUNDLE_LOADED_IMAGE_PATH, loadedImagePath);
	}
	
	@Override
	public void setData(Bundle bundle) {		
	}
	
	/**
	 * May run before the view exists; then only the field is set, and onCreateView shows the name
	 * later. When the view exists, object must be non-null because its name is read directly.
	 */
	public void setCity(AreaObject object){		
		city = object;
		
		if(txtCity!=null){
			txtCity.setText(city.getName());	
		}
	}	
	

	private void load(){
		Logger.d(TAG, "load");
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		txtFirstName.setText(registrationManager.getFirstName());
		txtLastName.setText(registrationManager.getLastName());
		txtCity.setText(registrationManager.getCityName());
		txtBirthDay.setText(registrationManager.getBirthday());
		// One radio button always ends up checked; a false getIsMan selects the woman button.
		if(registrationManager.getIsMan()){
			rbMan.setChecked(true);
		}else{
			rbWoman.setChecked(true);
		}
		
		txtLogin.setText(registrationManager.getLogin());
		txtPassword1.setText(registrationManager.getPassword());
		txtPassword2.setText(registrationManager.getPassword2());
		txtEmail.setText(registrationManager.getEmail());
		
		Log.d(TAG, " "+alreadyLoaded);
			Log.d(TAG, "registrationManager.getUserImage() :  "+registrationManager.getUserImage());
			Log.d(TAG, "loadedImage != null :  "+(loadedImage!=null));
			// A photo picked on this screen takes precedence over the image stored in
			// RegistrationManager.
			userImage.setImageBitmap(loadedImage!=null ? loadedImage : registrationManager.getUserImage());
			
		Logger.d(TAG, registrationManager.getFirstName());
		Logger.d(TAG, registrationManager.getLastName());
		Logger.d(TAG, registrationManager.getCityName());
		Logger.d(TAG, "this: "+ this);
	}
	
	private void loadDebug(){
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		
		txtFirstName.setText("First");
		txtLastName.setText("Last");
		txtCity.setText("City");
		txtBirthDay.setText("11.11.11");
		
		txtLogin.setText("a123456");
		txtPassword1.setText("123456");
		txtPassword2.setText("123456");
		txtEmail.setText("a@a.com");
	}
	
	/**
	 * Checks each required field on its own instead of stopping at the first error, and returns
	 * false if any of them is empty or the passwords differ. The city is checked twice, once as
	 * the selected object and once as the field text.
	 */
	private boolean validate(){
		boolean validate = true;

		if(txtBirthDay.getText().toString().trim().length()==0){
			txtBirthDay.setError(errorMessage);
			validate = false;
		}
		if(city==null){
			txtCity.setError(errorMessage);
			validate = false;
		}
		
		if(txtLogin.getText().toString().trim().length()==0){
			txtLogin.setError(errorMessage);
			validate = false;
		}		
		if(txtPassword1.getText().toString().trim().length()==0){
			txtPassword1.setError(errorMessage);			
			validate = false;
		}		
		if(txtPassword2.getText().toString().trim().length()==0){
			txtPassword2.setError(errorMessage);			
			validate = false;
		}
		
		// Both passwords are trimmed before comparison, so "abc " and "abc" count as equal,
		// matching what update stores.
		String pass1 = txtPassword1.getText().toString().trim();
		String pass2 = txtPassword2.getText().toString().trim();
		// The mismatch check runs only when both fields are filled, so an empty field shows only
		// the required-field message.
		if(pass1.trim().length()!=0 && pass2.trim().length()!=0){
			if(!pass1.equals(pass2)){				
				txtPassword1.setError(errorMessagePasswordNotEqual);
				txtPassword2.setError(errorMessagePasswordNotEqual);
				validate = false;
			}	
		}
		
		if(txtCity.getText().toString().trim().length()==0){
			txtCity.setError(errorMessage);
			validate = false;
		}		
		if(txtEmail.getText().toString().trim().length()==0){
			txtEmail.setError(errorMessage);
			validate = false;
		}
		if(!rbMan.isChecked() && !rbWoman.isChecked()){
			rbMan.setError(errorMessageGenderMustBe);
			rbWoman.setError(errorMessageGenderMustBe);
		}
		
		return validate;
	}
	
	/**
	 * Copies the views into RegistrationManager. Credentials are copied only in registration mode,
	 * where their fields are visible. City and image are written only when set, so values already
	 * stored are kept.
	 */
	private void update(){
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		if(!editMode){
			registrationManager.setLogin(txtLogin.getText().toString().trim());
			registrationManager.setPassword(txtPassword1.getText().toString().trim());
			registrationManager.setPassword2(txtPassword2.getText().toString().trim());
			registrationManager.setEmail(txtEmail.getText().toString().trim());
		}
		
		registrationManager.setFirstName(txtFirstName.getText().toString().trim());
		registrationManager.setLastName(txtLastName.getText().toString().trim());
		registrationManager.setBirthday(txtBirthDay.getText().toString().trim());
		if(city!=null)registrationManager.setCity(city);
		registrationManager.setIsMan(rbMan.isChecked());
		if(loadedImage!=null){
			registrationManager.setUserImage(loadedImage);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 Logger.d(TAG, "onActivityResult called");
	        // Only RESULT_OK loads a new photo; any other result code, such as a cancelled pick,
	        // leaves the current photo and path unchanged.
	        if (Activity.RESULT_OK == resultCode) {	        	
	        	loadedImagePath = photoPicker.getFileFromActivityResult(getActivity(), data, requestCode);
	        	setPhotoImage();
	        }
	}	
	
	/**
	 * Loads the picked file asynchronously, sized for a 100x100 target, with EXIF orientation
	 * applied and RGB_565, which uses two bytes per pixel. loadedImage is set only when loading
	 * completes, so a save started before then runs without an upload.
	 */
	private void setPhotoImage(){
		ImageLoader imageLoader = ImageLoader.getInstance();
    	ImageSize imageSize = new ImageSize(100, 100);
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_stub)
				.showImageForEmptyUri(R.drawable.photo_stub)
				.showImageOnFail(R.drawable.photo_stub)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();					
		
		// ImageLoader takes URI strings, so the local path is turned into a file URI first.
		Uri uri = Uri.fromFile(new File(loadedImagePath));
		
		imageLoader.loadImage(uri.toString(), imageSize, displayImageOptions, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {				
	            super.onLoadingComplete(imageUri, view, loadedImage);
	            userImage.setImageBitmap(loadedImage);
	            ProfilePersonalDataScreen.this.loadedImage = loadedImage;
	        }
		});		
	}		
	
	
	//---------------------------------------- Load Data On Server
	private void sendEmailObject(){
		// Posts the stored email address in the request body, with the session hash as a URL
		// parameter. sendEmailObjectLoaderCallback handles the reply and goes on to sendProfile.
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		String hash = registrationManager.getHash();
		String emailAddress = registrationManager.getEmail();
		
	    List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
	    urlParams.add(new BasicNameValuePair("hash", hash));
	  
	    List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	    bodyParams.add(new BasicNameValuePair("email", emailAddress));
	    
	    ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopapp.example/create/email/", urlParams, bodyParams);
		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT", postParamsEntity);
		
		LoaderCommand mLoaderCommand = new LoaderCommand();
		mLoaderCommand.setData(bundle).setLoaderId(ELoader.SEND_EMAIL_OBJECT).setLoaderCallback(sendEmailObjectLoaderCallback);
		LoaderCommandManager.getInstance().addLoaderCommand(mLoaderCommand);
	}	

	/**
	 * With a picked photo, a progress dialog is shown and a multipart upload is queued;
	 * uploadPhotoCallback then sets imageId and calls saveProfile. Without one, the profile is
	 * saved at once with imageId as it stands.
	 */
	private void sendProfile(){
		if(loadedImage != null){
			DialogManager.getInstance().showProgress(getActivity());
			Bundle bundle = new Bundle();
			BaseUrlParamsEntity baseUrlParamsEntity = new BaseUrlParamsEntity("http://shopapp.example/upload/photo/", loadedImagePath, loadedImage, null);
			bundle.putParcelable("KEY_OBJECT", baseUrlParamsEntity);
			LoaderCommand mLoaderCommand = new LoaderCommand();
			mLoaderCommand.setData(bundle).setLoaderCallback(uploadPhotoCallback).setLoaderId(ELoader.UPLOAD_IMAGE);
			LoaderCommandManager.getInstance().addLoaderCommand(mLoaderCommand);
		} else {			
			saveProfile();
		}
	}
	
	/**
	 * All values come from RegistrationManager, so update must have run before this; imageId is
	 * the only value taken from this screen's fields.
	 */
	private void saveProfile(){
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		String emailId = registrationManager.getEmailId();
		String firstName = registrationManager.getFirstName();
		String lastName = registrationManager.getLastName();
		String birthDate = registrationManager.getBirthday();
		String cityId = registrationManager.getCityId();
		boolean isMan = registrationManager.getIsMan();
		
		LoaderCommand loaderCommand = registrationManager.getSaveProfileCommand(firstName, lastName, birthDate, cityId, imageId, emailId, isMan, sendProfileLoaderCallback);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
	}	
	
	/**
	 * Needs both the account id and the session hash. If either is missing, an alert is shown and
	 * no request is sent. The log records only whether a hash is present, not its value.
	 */
	private void deleteAccount(){
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		String accountId = registrationManager.getAccountId();
		String hash = registrationManager.getHash();
		Logger.d(TAG, "accauntId: "+accountId);
		Logger.d(TAG, "hash: "+(hash != null ? "present" : null));
		if(accountId == null || hash == null){
			DialogManager.getInstance().showAlert(getActivity(), "impossible: accauntId: "+ accountId + ", hash: "+hash);
			return;
		}

		LoaderCommand loaderCommand = BaseDataObject.getDeleteCommand(deleteAccountLoaderCallback, accountId);
		LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
	}	
	
	
	//------------------------------ Synchronization profile
	private void synchronizeProfile(){
		String hash = RegistrationManager.getInstance().getHash();				
				
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		urlParams.add(new BasicNameValuePair("proc_name", "get_profile"));
		urlParams.add(new BasicNameValuePair("hash", hash)); 
		urlParams.add(new BasicNameValuePair("expand", "contact_email,default_city,contact_phone")); 
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopapp.example/me/", urlParams));
		
		LoaderCommand command = new LoaderCommand();
		command.setData(bundle).setLoaderCallback(getProfileCallback).setLoaderId(ELoader.GET_PROFILE);	
		
		// Without a hash, no request is made: the command goes to the manager's fail list and an
		// error broadcast is sent at once.
		if(hash!=null){
			LoaderCommandManager.getInstance().addLoaderCommand(command);
		}else{
			LoaderCommandManager.getInstance().addLoaderCommandToFail(command);
			getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_PROFILE, "APIWrongKeyError", "APIWrongKeyError"));
		}
	}	
		
	//==================================================== LOADER CALLBACKS ========================================================================
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getHashByTempHashLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			// The request parameters come from the bundle that RegistrationManager put into the
			// command.
			IExecuteObject<AsyncHttpGetResult> executeObject = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if(getActivity() == null){
				return;
			}
			
			// Destroying the finished loader by its id means a later command with the same id
			// starts a new request instead of delivering the cached result again.
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_HASH_BY_TEMP_HASH.getId());
			DialogManager.getInstance().dismiss();
			// A HiddenException is silent; any other exception is broadcast as an error, as is a
			// reply that does not parse as OK.
			if(data.getException() == null){
				Logger.d(TAG, "data received");
				SessionHash sessionHash = new SessionHash(data.getResult());
				if(sessionHash.isOK()){
					RegistrationManager registrationManager = RegistrationManager.getInstance();
					// The permanent hash replaces the temporary one, which is cleared, so the next
					// click on the registration button takes the email branch.
					registrationManager.setHash(sessionHash.getHash());
					registrationManager.setTemporaryHash(null);	
					registrationManager.setHashLoading(false);
					
					sendEmailObject();					
				} else {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_HASH_BY_TEMP_HASH, sessionHash));					
				}				
			}else if(!(data.getException() instanceof HiddenException)){
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_HASH_BY_TEMP_HASH, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}		
	};
	
	private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> sendEmailObjectLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {
		@Override
		public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpPostResult> executeObject = new HttpPostObject(bundle);
			return new AsyncBaseLoader<AsyncHttpPostResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPostResult> loader, AsyncHttpPostResult data) {
			if(getActivity() == null){
				return;
			}
			
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.SEND_EMAIL_OBJECT.getId());
			DialogManager.getInstance().dismiss();
			if(data.getException() == null){
				Logger.d(TAG, "data: "+data.getResult());
				EmailObject emailObject = new EmailObject(data.getResult());
				if(emailObject.isOK()){
					RegistrationManager registrationManager = RegistrationManager.getInstance();
					// The email id is saved for saveProfile, which sends it with the profile, and
					// the email step is marked done.
					registrationManager.setEmailId(String.valueOf(emailObject.getId()));
					registrationManager.setEmailIsSend(true);
					
					sendProfile();
				} else {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.SEND_EMAIL_OBJECT, emailObject));					
				}				
			}else if(!(data.getException() instanceof HiddenException)){
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.SEND_EMAIL_OBJECT, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {
		}		
	};
	
	private LoaderManager.LoaderCallbacks<AsyncHttpPutResult> sendProfileLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPutResult>() {
		@Override
		public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpPutResult> executeObject = new HttpPutObject(bundle);
			return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data) {
			if(getActivity() == null){
				return;
			}
			
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.SET_PROFILE.getId());
			DialogManager.getInstance().dismiss();
			if(data.getException() == null){
				Logger.d(TAG, "data: "+data.getResult());
				ProfileObject profileObject = new ProfileObject(data.getResult());
				if(profileObject.isOK()){
					Logger.d(TAG, profileObject.toString());
					RegistrationManager registrationManager = RegistrationManager.getInstance();
					// Every registration step is marked done, so the flow cannot run again. The
					// back stack is then cleared before ProfileTabScreen opens, so back does not
					// return to this form.
					registrationManager.setProfile(profileObject);
					registrationManager.setPhoneIsSend(true);
					registrationManager.setCheckCodeSend(true);
					registrationManager.setEmailIsSend(true);
					registrationManager.setProfileIsSend(true);
					
					BaseFragmentScreen fragment = new ProfileTabScreen();			
					((MainActivity) getActivity()).clearBackStack();
					((MainActivity) getActivity()).showScreen(fragment, false);
					
				} else {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.SET_PROFILE, profileObject));					
				}				
			}else if(!(data.getException() instanceof HiddenException)){
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.SET_PROFILE, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpPutResult> loader) {
		}		
	};
	
	private LoaderManager.LoaderCallbacks<AsyncHttpDeleteResult> deleteAccountLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpDeleteResult>() {
		@Override
		public Loader<AsyncHttpDeleteResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpDeleteResult> executeObject = new HttpDeleteObject(bundle);
			return new AsyncBaseLoader<AsyncHttpDeleteResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpDeleteResult> loader, AsyncHttpDeleteResult data) {
			if(getActivity() == null){
				return;
			}
			
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.DELETE_OBJECT.getId());
			DialogManager.getInstance().dismiss();

			if(data.getException() == null){
				Logger.d(TAG, "data: "+data.getResult());
				// The delete reply is parsed as an EmailObject, and only its isOK status is used.
				EmailObject deletedObject = new EmailObject(data.getResult());
				if(deletedObject.isOK()){
					DialogManager.getInstance().showInfo(getActivity(), "A\u043a\u0430\u0443\u043d\u0442 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0434\u0430\u043b\u0435\u043d");					
					// Clears the stored preferences, then calls load so the form shows whatever
					// RegistrationManager returns once cleared.
					RegistrationManager.getInstance().clearPreferences();
					load();
				} else {
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.DELETE_OBJECT, deletedObject));					
				}				
			}else if(!(data.getException() instanceof HiddenException)){
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.DELETE_OBJECT, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpDeleteResult> loader) {
		}		
	};
	
	
	//------------------------------------- Synchronization profile -----------------------------------
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getProfileCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> executeObject = new HttpGetObject(bundle);
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if(getActivity() == null){
				return;
			}
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_PROFILE.getId());

			
			if(data.getException() == null){
				Logger.v(TAG, "result: "+data.getResult());
				ProfileObject profileObject = new ProfileObject(data.getResult());
				if(profileObject.isOK()){					
					// The profile is stored before load so that the views show the values fetched
					// from the server.
					RegistrationManager.getInstance().setProfile(profileObject);
					RegistrationManager.getInstance().updateUserInfoByProfile(profileObject, null);
					
					load();
					
					// The photo is fetched only when the profile has a photo with an id; otherwise
					// the image stored in RegistrationManager is shown.
					if(profileObject.getPhoto()!= null && profileObject.getPhoto().getId()!=null){
						loadUserImage();						
					}
					else{						
						userImage.setImageBitmap(RegistrationManager.getInstance().getUserImage());
					}
				} else {
					Logger.d(TAG, profileObject.getErrorMessage());
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_PROFILE, profileObject));
				}				
			}else if(!(data.getException() instanceof HiddenException)){				
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_PROFILE, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}		
	};
	
	
	//------------------------------------------- Photo
	private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getUserImageCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
		@Override
		public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpGetResult> executeObject = new HttpGetFile(bundle);
			// The entity is read only to log the requested path; the request itself is made by
			// HttpGetFile.
			BaseUrlParamsEntity entity = bundle.getParcelable("KEY_OBJECT");
			Log.d(TAG, "request file path :"+ entity.getPath());
			return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
			if(getActivity() == null){
				return;
			}
			
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_USER_IMAGE.getId());
			DialogManager.getInstance().dismiss();
			if(data.getException() == null){
				String path = data.getResult();
				Logger.d(TAG, "getUserImageCallback.onLoadFinished.path: "+path);				
				// decodeFile returns null for a file that is not a decodable image; in that case
				// the stored image is shown again and the path is logged as an error.
				Bitmap bmp = BitmapFactory.decodeFile(path);
				if(bmp!=null){
					RegistrationManager.getInstance().setUserImage(bmp);
					userImage.setImageBitmap(bmp);
				}
				else{
					userImage.setImageBitmap(RegistrationManager.getInstance().getUserImage());
					Logger.e(TAG, "is not image: "+path);
				}
					
			}else if(!(data.getException() instanceof HiddenException)){
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_USER_IMAGE, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
		}		
	};
	
		
	/**
	 * Requests the profile photo at size 100 using the id from the profile stored in
	 * RegistrationManager. Nothing is queued when there is no profile, no photo or no id. The
	 * local imageId hides the field, so the field is not changed here.
	 */
	public void loadUserImage() {
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		if(registrationManager.getProfileObject()!=null && registrationManager.getProfileObject().getPhoto() != null){
			String imageId = registrationManager.getProfileObject().getPhoto().getId();
			if(imageId!=null){
				Log.d(TAG, "load image from server by id = "+ imageId);
				LoaderCommand mLoaderCommand = registrationManager.getDownloadUserPhotoCommand(imageId, 100, getUserImageCallback);
				LoaderCommandManager.getInstance().addLoaderCommand(mLoaderCommand);
			}
		}
    }
	
	private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> uploadPhotoCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {
		@Override
		public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle bundle) {
			IExecuteObject<AsyncHttpPostResult> executeObject = new HttpPostMultipartObject(bundle);
			return new AsyncBaseLoader<AsyncHttpPostResult>(getActivity(), executeObject);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPostResult> loader, AsyncHttpPostResult data) {
			if(getActivity() == null){
				return;
			}
			
			// Dismisses the progress dialog that sendProfile showed before queuing the upload.
			DialogManager.getInstance().dismiss();
			getActivity().getSupportLoaderManager().destroyLoader(ELoader.UPLOAD_IMAGE.getId());

			if(data.getException() == null){
				Logger.v(TAG, "result: "+data.getResult());
				PhotoObject photoObject = new PhotoObject(data.getResult());
				if(photoObject.isOK()){
					// On success the upload command is removed from LoaderCommandManager, and
					// imageId is set before saveProfile, which sends it with the profile.
					LoaderCommandManager.getInstance().delLoaderCommand(ELoader.UPLOAD_IMAGE);
					imageId = photoObject.getId();
					RegistrationManager.getInstance().setUserImage(loadedImage);
					saveProfile();
				} else {
					Logger.d(TAG, photoObject.getErrorMessage());
					getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.UPLOAD_IMAGE, photoObject));
				}				
			}else if(!(data.getException() instanceof HiddenException)){
				getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.UPLOAD_IMAGE, data));
			}
		}
		
		@Override
		public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {
		}		
	};
}
