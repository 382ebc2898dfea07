/*
 * Keeps the user's registration and profile state in a single shared instance, and builds the
 * loader commands for the account endpoints of the backend. Each command method puts its request
 * pairs into a params entity stored under "KEY_OBJECT" in a Bundle. It wraps that in a
 * LoaderCommand with a callback and an ELoader id, and returns it without sending anything. Stored
 * values live in SharedPreferences and are mirrored in fields: a getter loads its field on first
 * use, and a setter commits the new value before updating the field. setSharedPreferences must run
 * before any preference getter or setter, since they all dereference the preferences object.
 */
package com.dalmevio.maller;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Base64;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.asyncresults.AsyncHttpPostResult;
import com.dalmevio.async.asyncresults.AsyncHttpPutResult;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.data.AreaObject;
import com.dalmevio.maller.data.EmailObject;
import com.dalmevio.maller.data.JournalRegionObject;
import com.dalmevio.maller.data.Phone;
import com.dalmevio.maller.data.PhotoObject;
import com.dalmevio.maller.data.ProfileObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.managers.FileManager;
import com.dalmevio.maller.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Created lazily through getInstance, and the private constructor keeps every caller on that one
 * object. The cached fields below are therefore shared by all callers.
 */
public class RegistrationManager {

    private final static String TAG = RegistrationManager.class.getSimpleName();

    /**
     * Set once by getInstance and never reset afterwards.
     */
    private static RegistrationManager instance = null;

    //Preferences keys.
    private static final String NULL = "NULL";

    /**
     * Every key is the package name plus a dot plus a suffix, for example
     * com.dalmevio.maller.KEY_LOGIN. Changing a key string makes values saved under the old string
     * unreadable.
     */
    private static final String BASE = RegistrationManager.class.getPackage().getName() + ".";
    private static final String KEY_LOGIN = BASE + "KEY_LOGIN";
    private static final String KEY_PHONE = BASE + "KEY_PHONE";
    private static final String KEY_PHONE_ID = BASE + "KEY_PHONE_ID";
    private static final String KEY_TEMPORARY_HASH = BASE + "KEY_TEMPORARY_HASH";
    private static final String KEY_HASH = BASE + "KEY_HASH";
    private static final String KEY_PASSWORD = BASE + "KEY_PASSWORD";
    private static final String KEY_IS_REGISTERED = BASE + "KEY_IS_REGISTERED";
    private static final String KEY_ACCOUNT_ID = BASE + "KEY_ACCOUNT_ID";
    private static final String KEY_FIRST_NAME = BASE + "KEY_FIRST_NAME";
    private static final String KEY_LAST_NAME = BASE + "KEY_LAST_NAME";
    private static final String KEY_IS_MAN = BASE + "KEY_IS_MAN";
    private static final String KEY_BIRTHDAY = BASE + "KEY_BIRTHDAY";
    private static final String KEY_CITY = BASE + "KEY_CITY";
    private static final String KEY_CITY_NAME = BASE + "KEY_CITY_NAME";
    private static final String KEY_PASSWORD2 = BASE + "KEY_PASSWORD2";
    private static final String KEY_EMAIL = BASE + "KEY_EMAIL";
    private static final String KEY_EMAIL_ID = BASE + "KEY_EMAIL_ID";
    private static final String KEY_IS_CHECK_CODE_SEND = BASE + "KEY_IS_CHECK_CODE_SEND";
    /**
     * The stored string for this flag and the next two drops the IS_ part of the field name. Saved
     * data matches the string, not the field name.
     */
    private static final String KEY_IS_EMAIL_SEND = BASE + "KEY_EMAIL_SEND";
    private static final String KEY_IS_PROFILE_SEND = BASE + "KEY_PROFILE_SEND";
    private static final String KEY_IS_PHONE_SEND = BASE + "KEY_PHONE_SEND";
    private static final String KEY_USER_IMAGE_DATA = BASE + "KEY_USER_IMAGE_DATA";


    private static final String KEY_JOURNAL_REGION_ID = BASE + "KEY_JOURNAL_REGION_ID";
    private static final String KEY_JOURNAL_REGION_NAME = BASE + "KEY_JOURNAL_REGION_NAME";

    /**
     * Held in AtomicBoolean so that a flag set on one thread is seen by reads on another. This
     * class only stores the flags and never raises or lowers them itself.
     */
    private AtomicBoolean isHashLoading;
    private AtomicBoolean isLoginLoading;

    private SharedPreferences sharedPreferences;

    private String phoneNumber;
    private String phoneId;
    private String login;
    private String password;
    private String temporaryHash;
    private String hash;
    /**
     * Boolean rather than boolean, so that null can mean "not yet read from preferences".
     * isRegistered() loads it on its first call.
     */
    private Boolean isRegistered;

    private String accountId;

    private String firstName;
    private String lastName;
    /**
     * Defaults to true here and after clearPreferences. getIsMan uses it only as the fallback when
     * nothing is stored.
     */
    private boolean isMan;
    private String birthday;
    private String cityId;
    private String cityName;
    private String password2;
    private String email;
    private String emailId;
    /**
     * Like isRegistered, these four flags use null to mean "not loaded yet". setSharedPreferences
     * fills them right away.
     */
    private Boolean isCheckCodeSend;
    private Boolean isEmailSend;
    private Boolean isProfileSend;
    private Boolean isPhoneSend;

    /**
     * userImageBase64 caches the stored picture as Base64 text. userImageBase64Default is built
     * from the drawable passed to setSharedPreferences and is never written to preferences.
     */
    private String userImageBase64;
    private String userImageBase64Default;

    private JournalRegionObject journalRegion;

    // Data from /me.
    private ProfileObject profileObject;

    /**
     * Kept only in memory with no preference key, so both are null after a process restart until
     * they are set again.
     */
    private String vuforiaAccessKey;
    private String vuforiaSecretKey;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized RegistrationManager getInstance() {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }

    private RegistrationManager() {
        isHashLoading = new AtomicBoolean(false);
        isLoginLoading = new AtomicBoolean(false);

        isMan = true;
        isRegistered = null;
    }

    /**
     * Must be called before any method that reads or writes preferences, or those methods throw
     * NullPointerException on the null preferences object.
     */
    public void setSharedPreferences(SharedPreferences sharedPreferences, Drawable defaultUserDrawable) {
        this.sharedPreferences = sharedPreferences;

        // Default user image .
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) defaultUserDrawable).getBitmap();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The default picture is compressed to JPEG at quality 100 and kept as Base64 text, so
        // getUserImage can decode it when no user image is stored.
        userImageBase64Default = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);

        // Calling the four flag getters here loads their fields from the new preferences, so later
        // checks of these flags are answered from memory.
        isCheckCodeSend();
        isEmailSend();
        isPhoneSend();
        isProfileSend();
    }

    //=====================================================================================
    // Load data from API
    //=====================================================================================

    public LoaderCommand getRegisterPhoneCommand(LoaderManager.LoaderCallbacks<AsyncHttpPostResult> loaderCallback, String phoneNumber) {
        // Pairs go in the order proc_name, then phone, and the phone is also written to the debug
        // log. The null second argument leaves empty the slot that getSaveProfileCommand fills
        // with the hash pair.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("proc_name", "reg_phone"));
        pairs.add(new BasicNameValuePair("phone", phoneNumber));
        Logger.d(TAG, "proc_name : reg_phone" + '\n' + "phone : " + phoneNumber);
        ParamsEntity postParamsEntity = new ParamsEntity("http://api.shopapp.example/func/", null, pairs);

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.MAIN_REGISTER_PHONE);
        return loaderCommand;
    }

    // Used for testing in debug mode.
    public LoaderCommand getDeletePhoneCommand(LoaderManager.LoaderCallbacks<AsyncHttpPostResult> loaderCallback, String phoneNumber) {
        // Sends a fixed code value with proc_name delete_phone. The DEBUG_DELETE_PHONE id keeps
        // its result apart from MAIN_REGISTER_PHONE in the callbacks.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("proc_name", "delete_phone"));
        pairs.add(new BasicNameValuePair("phone", phoneNumber));
        pairs.add(new BasicNameValuePair("code", "Remove me, please!"));

        ParamsEntity postParamsEntity = new ParamsEntity("http://api.shopapp.example/func/", null, pairs);

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.DEBUG_DELETE_PHONE);
        return loaderCommand;
    }

    /**
     * Sends the phone together with the code the user entered. The MAIN_CHECK_REG_CODE id is what
     * lets a shared callback tell this result from the others.
     */
    public LoaderCommand getCheckRegistrationCodeCommand(LoaderManager.LoaderCallbacks<AsyncHttpPostResult> loaderCallback, String phoneNumber, String phoneCode) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("proc_name", "check_reg_code"));
        pairs.add(new BasicNameValuePair("phone", phoneNumber));
        pairs.add(new BasicNameValuePair("code", phoneCode));
        ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopapp.example/func/", null, pairs);

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.MAIN_CHECK_REG_CODE);
        return loaderCommand;
    }

    /**
     * Same request shape as getRegisterPhoneCommand, with proc_name reg_phone_resend_sms. It uses
     * its own loader id, so a resend and the first registration can be told apart.
     */
    public LoaderCommand getGetRegistrationCodeAgainCommand(LoaderManager.LoaderCallbacks<AsyncHttpPostResult> loaderCallback, String phoneNumber) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("proc_name", "reg_phone_resend_sms"));
        pairs.add(new BasicNameValuePair("phone", phoneNumber));
        Logger.d(TAG, "proc_name : reg_phone_resend_sms" + '\n' + "phone : " + phoneNumber);
        ParamsEntity postParamsEntity = new ParamsEntity("http://api.shopapp.example/func/", null, pairs);

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.GET_CONFIRM_CODE_AGAIN);
        return loaderCommand;
    }

    /**
     * Requests get_hash with login and password, using the BaseUrlParamsEntity type that goes with
     * AsyncHttpGetResult callbacks. Nothing is stored here; setHash has to be called separately
     * with the result.
     */
    public LoaderCommand getHashCommand(String login, String password, LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loaderCallback) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("proc_name", "get_hash"));
        pairs.add(new BasicNameValuePair("login", login));
        pairs.add(new BasicNameValuePair("password", password));
        Bundle bundle = new Bundle();
        BaseUrlParamsEntity postParamsEntity = new BaseUrlParamsEntity("https://api.shopapp.example/func/", pairs);
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.MAIN_GET_HASH);
        return loaderCommand;
    }

    /**
     * Uses the same proc_name get_hash as getHashCommand, but also sends the phone and temporary
     * hash ahead of login and password. The result arrives under GET_HASH_BY_TEMP_HASH rather than
     * MAIN_GET_HASH.
     */
    public LoaderCommand getHashByTemporaryHashCommand(String phoneNumber, String temporaryHash, String login, String password, LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loaderCallback) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("proc_name", "get_hash"));
        pairs.add(new BasicNameValuePair("phone", phoneNumber));
        pairs.add(new BasicNameValuePair("temporary_hash", temporaryHash));
        pairs.add(new BasicNameValuePair("login", login));
        pairs.add(new BasicNameValuePair("password", password));

        Bundle bundle = new Bundle();
        BaseUrlParamsEntity postParamsEntity = new BaseUrlParamsEntity("https://api.shopapp.example/func/", pairs);
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.GET_HASH_BY_TEMP_HASH);
        return loaderCommand;
    }

    /**
     * The photo id goes into both the URL path and the target file name in the temp folder. For
     * example, id 42 gives the URL .../photo/42/ and the file <tmp>/42.jpg, so a repeated id
     * reuses the same file path. orig=true is the only query pair.
     */
    public LoaderCommand getDownloadUserPhotoCommand(String id, int maxSize, LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loaderCallback) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("orig", "true"));

        Bundle bundle = new Bundle();
        String filePath = FileManager.getInstance().getTmpFolderPath() + "/" + id + ".jpg";
        BaseUrlParamsEntity postParamsEntity = new BaseUrlParamsEntity(String.format("http://shopapp.example/photo/%s/", id), filePath, pairs);
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.GET_USER_IMAGE);
        return loaderCommand;
    }




    //=====================================================================================
    // Commands to API
    //=====================================================================================

    public LoaderCommand getLoadProfileCommand(String phone, LoaderManager.LoaderCallbacks<AsyncHttpGetResult> loaderCallback) {
        // Requests the profile for the given phone under GET_PROFILE. This method does not call
        // setProfile, so profileObject changes only if setProfile is called with the result.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("phone", phone));

        Bundle bundle = new Bundle();
        BaseUrlParamsEntity postParamsEntity = new BaseUrlParamsEntity("http://api.shopapp.example/me/", pairs);
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.GET_PROFILE);
        return loaderCommand;
    }

    /**
     * Requires a non-null profile from setProfile, or the first call on profileObject throws
     * NullPointerException. A missing city, photo or contact email is sent as an empty string. For
     * each one present, its id is sent, not its name or address.
     */
    public LoaderCommand getSaveProfileCommand(LoaderManager.LoaderCallbacks<AsyncHttpPutResult> loaderCallback) {
        String firstName = profileObject.getFirstName();
        String lastName = profileObject.getLastName();
        String birthday = profileObject.getBirthday();

        String city = "";
        AreaObject cityObject = profileObject.getCity();
        if (cityObject != null) {
            city = cityObject.getId();
        }

        String logo = "";
        PhotoObject photoObject = profileObject.getPhoto();
        if (photoObject != null) {
            logo = photoObject.getId();
        }

        String email = "";
        EmailObject emailObject = profileObject.getContactEmail();
        if (emailObject != null) {
            email = emailObject.getId();
        }

        boolean isMan = profileObject.isMan();

        return getSaveProfileCommand(firstName, lastName, birthday, city, logo, email, isMan, loaderCallback);
    }

    /**
     * The hash comes through getHash, so a value saved in an earlier run is loaded if the field is
     * still empty. It is passed as the second entity argument, while the seven profile fields form
     * the third. isMan true becomes sex=male and false becomes sex=female.
     */
    public LoaderCommand getSaveProfileCommand(String firstName, String lastName, String birthday, String city, String logo, String email, boolean isMan, LoaderManager.LoaderCallbacks<AsyncHttpPutResult> loaderCallback) {
        String hash = RegistrationManager.getInstance().getHash();
        Logger.d(TAG, "getSaveProfileCommand");

        List<NameValuePair> pairsUrl = new ArrayList<NameValuePair>();
        pairsUrl.add(new BasicNameValuePair("hash", hash));

        List<NameValuePair> pairsBody = new ArrayList<NameValuePair>();
        pairsBody.add(new BasicNameValuePair("firstname", firstName));
        pairsBody.add(new BasicNameValuePair("surname", lastName));
        pairsBody.add(new BasicNameValuePair("birthdate", birthday));
        pairsBody.add(new BasicNameValuePair("sex", isMan ? "male" : "female"));
        pairsBody.add(new BasicNameValuePair("default_city", city));
        pairsBody.add(new BasicNameValuePair("logo_profile", logo));
        pairsBody.add(new BasicNameValuePair("contact_email", email));

        ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopapp.example/me/", pairsUrl, pairsBody);
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand
                .setData(bundle)
                .setLoaderCallback(loaderCallback)
                .setLoaderId(ELoader.SET_PROFILE);
        return loaderCommand;
    }

    /**
     * Checks only the cached fields and never touches preferences. A hash saved in an earlier run
     * counts only after getHash or getTemporaryHash has loaded it, and either one being non-null
     * is enough.
     */
    public boolean isSessionOk() {
        return temporaryHash != null || hash != null;
    }




    //=====================================================================================
    // Preferences
    //=====================================================================================

    public String getPhoneNumber() {
        // This lazy-load pattern is shared by the string getters below. A null field triggers a
        // read with default null, so while nothing is stored, every call reads preferences again
        // and returns null.
        if (phoneNumber == null) {
            phoneNumber = sharedPreferences.getString(KEY_PHONE, null);
        }
        return phoneNumber;
    }

    public void setPhoneNumber(String phone) {
        // commit writes synchronously before the field changes, so storage and cache agree when
        // the method returns. On Android, putString with null removes the key, and the next getter
        // then returns null.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PHONE, phone);
        editor.commit();
        phoneNumber = phone;
    }

    public String getPhoneId() {
        if (phoneId == null) {
            phoneId = sharedPreferences.getString(KEY_PHONE_ID, null);
        }
        return phoneId;
    }

    public void setPhoneId(String id) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PHONE_ID, id);
        editor.commit();
        phoneId = id;
    }

    public String getLogin() {
        if(login == null) {
            login = sharedPreferences.getString(KEY_LOGIN, null);
        }
        return login;
    }

    public void setLogin(String logn) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LOGIN, logn);
        editor.commit();
        login = logn;
    }

    public String getPassword() {
        if(password == null) {
            password = sharedPreferences.getString(KEY_PASSWORD, null);
        }
        return password;
    }

    public void setPassword(String pswd) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PASSWORD, pswd);
        editor.commit();
        password = pswd;
    }

    public String getTemporaryHash() {
        if(temporaryHash == null) {
            temporaryHash = sharedPreferences.getString(KEY_TEMPORARY_HASH, null);
        }
        return temporaryHash;
    }

    public void setTemporaryHash(String temporaryHash) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TEMPORARY_HASH, temporaryHash);
        editor.commit();
        this.temporaryHash = temporaryHash;
    }

    public String getHash() {
        if(hash == null) {
            hash = sharedPreferences.getString(KEY_HASH, null);
        }
        return hash;
    }

    public void setHash(String hash) {
        Logger.d(TAG, "SetHash");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_HASH, hash);
        editor.commit();
        this.hash = hash;
    }

    /**
     * Unboxes the cached Boolean, and returns false when the key was never stored.
     */
    public boolean isRegistered() {
        if(isRegistered == null) {
            isRegistered = sharedPreferences.getBoolean(KEY_IS_REGISTERED, false);
        }
        return isRegistered;
    }

    public void setRegistered(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_REGISTERED, b);
        editor.commit();
        isRegistered = b;
    }

    /**
     * Removes every key in this preferences file in one commit, then nulls the cached fields.
     * isMan goes back to its default of true, and the profile from /me is dropped.
     */
    public void clearPreferences() {
        sharedPreferences.edit().clear().commit();
        // the values read from the preferences are read again, now empty
        phoneNumber = phoneId = login = password = temporaryHash = hash = accountId = null;
        firstName = lastName = birthday = cityId = cityName = password2 = email = emailId = userImageBase64 = null;
        isRegistered = isCheckCodeSend = isEmailSend = isProfileSend = isPhoneSend = null;
        isMan = true;
        profileObject = null;
    }

    /**
     * The loading flags are never persisted, and clearPreferences leaves them as they are.
     */
    public boolean isHashLoading() {
        return isHashLoading.get();
    }

    public void setHashLoading(boolean b) {
        isHashLoading.set(b);
    }

    public boolean isLoginLoading() {
        return isLoginLoading.get();
    }

    public void setLoginLoading(boolean b) {
        isLoginLoading.set(b);
    }

    public String getAccountId() {
        if (accountId == null) {
            accountId = sharedPreferences.getString(KEY_ACCOUNT_ID, null);
        }
        return accountId;
    }

    public void setAccountId(String id) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_ACCOUNT_ID, id);
        editor.commit();
        accountId = id;
    }

    public String getFirstName() {
        if (firstName == null) {
            firstName = sharedPreferences.getString(KEY_FIRST_NAME, null);
        }
        return firstName;
    }

    public void setFirstName(String fn) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_FIRST_NAME, fn);
        editor.commit();
        firstName = fn;
    }

    public String getLastName() {
        if (lastName == null) {
            lastName = sharedPreferences.getString(KEY_LAST_NAME, null);
        }
        return lastName;
    }

    public void setLastName(String lm) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LAST_NAME, lm);
        editor.commit();
        lastName = lm;
    }

    /**
     * Reads preferences on every call instead of a cached value. The field is only the default, so
     * the result is true when the key was never written.
     */
    public boolean getIsMan() {
        return sharedPreferences.getBoolean(KEY_IS_MAN, isMan);
    }

    /**
     * isM is unboxed for putBoolean, so a null argument throws NullPointerException before
     * anything is written.
     */
    public void setIsMan(Boolean isM) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_MAN, isM);
        editor.commit();
        isMan = isM;
    }

    public String getBirthday() {
        if (birthday == null) {
            birthday = sharedPreferences.getString(KEY_BIRTHDAY, null);
        }
        return birthday;
    }

    public void setBirthday(String bd) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_BIRTHDAY, bd);
        editor.commit();
        birthday = bd;
    }

    /**
     * Id and name are written together only by setCity, so they stay paired; there is no setter
     * for just one of them.
     */
    public String getCityId() {
        if (cityId == null) {
            cityId = sharedPreferences.getString(KEY_CITY, null);
        }
        return cityId;
    }

    public String getCityName() {
        if (cityName == null) {
            cityName = sharedPreferences.getString(KEY_CITY_NAME, null);
        }
        return cityName;
    }

    /**
     * cityObject must not be null. Both keys go into a single commit, so the id and name are
     * stored together.
     */
    public void setCity(AreaObject cityObject) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CITY, cityObject.getId());
        editor.putString(KEY_CITY_NAME, cityObject.getName());
        editor.commit();
        cityId = cityObject.getId();
        cityName = cityObject.getName();
    }

    public String getPassword2() {
        if (password2 == null) {
            password2 = sharedPreferences.getString(KEY_PASSWORD2, null);
        }
        return password2;
    }

    public void setPassword2(String pwd2) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PASSWORD2, pwd2);
        editor.commit();
        password2 = pwd2;
    }

    public String getEmail() {
        if (email == null) {
            email = sharedPreferences.getString(KEY_EMAIL, null);
        }
        return email;
    }

    public void setEmail(String ml) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_EMAIL, ml);
        editor.commit();
        email = ml;
    }

    public String getEmailId() {
        if (emailId == null) {
            emailId = sharedPreferences.getString(KEY_EMAIL_ID, null);
        }
        return emailId;
    }

    public void setEmailId(String id) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_EMAIL_ID, id);
        editor.commit();
        emailId = id;
    }

    public boolean isCheckCodeSend() {
        if(isCheckCodeSend == null) {
            isCheckCodeSend = sharedPreferences.getBoolean(KEY_IS_CHECK_CODE_SEND, false);
        }
        return isCheckCodeSend;
    }

    public void setCheckCodeSend(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_CHECK_CODE_SEND, b);
        editor.commit();
        isCheckCodeSend = b;
    }

    public boolean isEmailSend() {
        if(isEmailSend == null) {
            isEmailSend = sharedPreferences.getBoolean(KEY_IS_EMAIL_SEND, false);
        }
        return isEmailSend;
    }

    public void setEmailIsSend(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_EMAIL_SEND, b);
        editor.commit();
        isEmailSend = b;
    }

    public boolean isProfileSend() {
        if(isProfileSend == null) {
            isProfileSend = sharedPreferences.getBoolean(KEY_IS_PROFILE_SEND, false);
        }
        return isProfileSend;
    }

    public void setProfileIsSend(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_PROFILE_SEND, b);
        editor.commit();
        isProfileSend = b;
    }

    public boolean isPhoneSend() {
        if(isPhoneSend == null) {
            isPhoneSend = sharedPreferences.getBoolean(KEY_IS_PHONE_SEND, false);
        }
        return isPhoneSend;
    }

    public void setPhoneIsSend(boolean b) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_PHONE_SEND, b);
        editor.commit();
        isPhoneSend = b;
    }

    /**
     * Falls back to the default picture from setSharedPreferences when no user image is stored.
     */
    public Bitmap getUserImage() {
        if (userImageBase64 == null) {
            userImageBase64 = sharedPreferences.getString(KEY_USER_IMAGE_DATA, null);
        }

        if (userImageBase64 == null || userImageBase64.getBytes() == null) {
            return getUserImageDefault();
        }

        // Decoded with the same DEFAULT flag used for encoding. decodeByteArray returns null if
        // the bytes are not an image.
        byte[] image = android.util.Base64.decode(userImageBase64.getBytes(), android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Stores the picture as PNG at quality 100, while the default picture is JPEG. A null bitmap
     * removes the stored key, so the next getUserImage returns the default picture.
     */
    public void setUserImage(Bitmap bitmap) {
        Logger.d(TAG, "setUserImage " + bitmap);
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            userImageBase64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
        } else {
            userImageBase64 = null;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USER_IMAGE_DATA, userImageBase64);
        editor.commit();
    }

    /**
     * Returns null until setSharedPreferences has built the default text.
     */
    private Bitmap getUserImageDefault() {
        if (userImageBase64Default == null || userImageBase64Default.getBytes() == null) {
            return null;
        }
        byte[] image = android.util.Base64.decode(userImageBase64Default.getBytes(), android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    //=====================================================================================
    // Inner profile
    //=====================================================================================

    public void setProfile(ProfileObject profile) {
        // Only the reference is kept. A null profile is accepted, but it makes the no-argument
        // getSaveProfileCommand throw until another profile is set.
        profileObject = profile;
        if (profileObject!= null) {
            Logger.d(TAG, "profile: " + profileObject.toString());
        }
    }

    /**
     * Each setter commits on its own, so the fields are written one after another. Phone, city and
     * email are written only when the profile has them, so missing ones keep their earlier stored
     * values. A null bitmap likewise leaves the stored picture unchanged, unlike
     * setUserImage(null). profileObject itself is not set here.
     */
    public void updateUserInfoByProfile(ProfileObject profile, Bitmap bitmap) {
        setLogin(profile.getLoginName());
        setFirstName(profile.getFirstName());
        setLastName(profile.getLastName());
        setIsMan(profile.isMan());
        setBirthday(profile.getBirthday());

        Phone phone = profile.getContactPhone();
        if (phone != null) {
            setPhoneNumber(phone.getPhone());
            setPhoneId(phone.getId());
        }

        AreaObject cityObject = profile.getCity();
        if (cityObject != null) {
            setCity(cityObject);
        }

        EmailObject emailObject = profile.getContactEmail();
        if (emailObject != null && profile.getContactEmail() != null) {
            setEmail(profile.getContactEmail().getEmail());
        }

        Logger.d(TAG, "updateUserInfoByProfile " + bitmap);
        if (bitmap != null) {
            setUserImage(bitmap);
        }
    }

    public ProfileObject getProfileObject() {
        return profileObject;
    }

    /**
     * Each getter here loads its field from preferences if needed, so printing also fills the
     * cache. Both hashes are logged only as set or null.
     */
    public void printState() {
        Logger.d(TAG, "------- inner profile ------");
        Logger.d(TAG, "getLogin(): " + getLogin());
        Logger.d(TAG, "getFirstName(): " + getFirstName());
        Logger.d(TAG, "getLastName(): " + getLastName());
        Logger.d(TAG, "getAccountId(): " + getAccountId());
        Logger.d(TAG, "getHash(): " + (getHash() != null ? "<set>" : "null"));
        Logger.d(TAG, "getTemporaryHash(): " + (getTemporaryHash() != null ? "<set>" : "null"));
        Logger.d(TAG, "getPhoneNumber(): " + getPhoneNumber());
        Logger.d(TAG, "isPhoneSend(): " + isPhoneSend());
        Logger.d(TAG, "isCheckCodeSend(): " + isCheckCodeSend());
        Logger.d(TAG, "isEmailSend(): " + isEmailSend());
        Logger.d(TAG, "isProfileSend(): " + isProfileSend());
        Logger.d(TAG, "-----------------------------");
    }

    /**
     * When nothing is saved, a built-in id and name are used. The resulting object is cached and
     * returned on later calls until setJournalRegion replaces it.
     */
    public JournalRegionObject getJournalRegion() {
        if (journalRegion == null) {
            String id = sharedPreferences.getString(KEY_JOURNAL_REGION_ID, "970755"); // Волгоград
            String name = sharedPreferences.getString(KEY_JOURNAL_REGION_NAME, "Волгоград");
            journalRegion = new JournalRegionObject(id, name);
        }
        return journalRegion;
    }

    /**
     * region must not be null. Id and name are committed together, and the passed object becomes
     * the cached value.
     */
    public void setJournalRegion(JournalRegionObject region) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_JOURNAL_REGION_ID, region.getId());
        editor.putString(KEY_JOURNAL_REGION_NAME, region.getName());
        editor.commit();
        journalRegion = region;
    }

    public String getVuforiaAccessKey() {
        return vuforiaAccessKey;
    }

    /**
     * Not written to preferences, unlike the profile fields above.
     */
    public void setVuforiaAccessKey(String vuforiaAccessKey) {
        this.vuforiaAccessKey = vuforiaAccessKey;
    }

    public String getVuforiaSecretKey() {
        return vuforiaSecretKey;
    }

    public void setVuforiaSecretKey(String vuforiaSecretKey) {
        this.vuforiaSecretKey = vuforiaSecretKey;
    }
}
