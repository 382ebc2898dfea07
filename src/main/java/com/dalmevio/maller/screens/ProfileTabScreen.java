/*
 * Shows the user's profile and a paged notification list that can be filtered by type. If
 * RegistrationManager reports a sent profile, it fills the profile fields and notification views;
 * otherwise it shows the register and login buttons. getNotifications packs request parameters
 * into a LoaderCommand with notificationsCallback and queues it on LoaderCommandManager, and the
 * callback appends each parsed page to the notifications list the adapter displays. currentType
 * holds the active filter across state saves: a tab click or pull-to-refresh clears the list and
 * reloads from skip 0, and endless scrolling asks for the next page using the current list size as
 * skip.
 */
package com.dalmevio.maller.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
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
import com.dalmevio.maller.adapters.NotificationListAdapter;
import com.dalmevio.maller.data.BaseDataObject;
import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.data.NotificationList;
import com.dalmevio.maller.data.NotificationObject;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.HttpPutObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.updatelisteners.EndlessScrollListener;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTabScreen extends BaseFragmentScreen implements OnClickListener, OnRefreshListener {
    private static final String TAG = ProfileTabScreen.class.getSimpleName();
    /**
     * Bundle key under which currentType is saved in onSaveInstanceState and read back in onCreate
     * and onCreateView.
     */
    private static final String TYPE = "type";
    /**
     * Filter values sent as notify_type; ALL is the one value for which getNotifications sends no
     * notify_type at all.
     */
    private static final String ALL = "all";
    private static final String DISCOUNT = "discount";
    private static final String COMMENTS = "comments";
    private static final String FIRMS = "firms";
    private ImageView userImage;
    private ListView notificationsLstView;
    private TextView txtBirthday;
    private TextView txtName;
    private TextView txtPhone;
    private Button btnSendSms;
    private Button btnSendPromo;
    private ViewGroup containerRegisterButton;
    private Button btnEnter;
    private Button btnRegistration;
    private NotificationListAdapter adapter;
    private String currentType = ALL;
    /**
     * The adapter is built over this same list instance, so addAll and clear here only appear on
     * screen once notifyDataSetChanged is called.
     */
    private List<NotificationObject> notifications = new ArrayList<>();
    private ViewGroup notificationsLayout;
    private SwipeRefreshLayout swipeLayout;
    private View allBtn;
    private View actionsBtn;
    private View commentsBtn;
    private View companiesBtn;

    /**
     * Handles every page request, whether it comes from the first load, a refresh, a tab change or
     * endless scrolling, because all of them use the GET_NOTIFICATIONS loader id.
     */
    LoaderCallbacks<AsyncHttpGetResult> notificationsCallback = new LoaderCallbacks<AsyncHttpGetResult>() {

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle) {
            // The request is built from the loader's argument bundle, which getNotifications fills
            // with the params entity under KEY_OBJECT.
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        };

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            // A result can arrive after the fragment is detached, and then getActivity() is null
            // and the views must not be touched.
            if(getActivity() != null){
            swipeLayout.setRefreshing(false);
            // The finished loader is destroyed so that the next request with the same id makes a
            // new loader with new arguments; a kept loader would hand back the old result instead.
            getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_NOTIFICATIONS.getId());
            Logger.d(TAG, data.getResult());
            if(data.getException() == null){
                NotificationList notificationsResult = new NotificationList(data.getResult());
                if(notificationsResult.isOK()){
                    // Pages are appended, never replaced, so every caller that wants a fresh list
                    // clears it first.
                    notifications.addAll(notificationsResult.getList());
                    adapter.notifyDataSetChanged();
                    ((MainActivity) getActivity()).getNotificationsCount();
                } else {
                    // The server replied but the payload is not OK, so the error broadcast carries
                    // the parsed result rather than an exception.
                    getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_NOTIFICATIONS, notificationsResult));
                }
            } else if(!(data.getException() instanceof HiddenException)){
                    getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_NOTIFICATIONS, data));
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
        }
    };

    /**
     * Sends the read flag for a single notification; as with the list loader, the loader is
     * destroyed after its one result so the next mark request starts fresh.
     */
    LoaderCallbacks<AsyncHttpPutResult> markNotificationAsReadCallback = new LoaderCallbacks<AsyncHttpPutResult>() {

        @Override
        public void onLoaderReset(Loader<AsyncHttpPutResult> loader) {
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data) {
            if(getActivity() != null){
            getActivity().getSupportLoaderManager().destroyLoader(ELoader.MARK_NOTIFICATIONS_AS_READ.getId());
            if(data.getException() == null){
                // An anonymous BaseDataObject with an empty parse reads only what the base class
                // itself parses, such as the isOK status; no payload fields are needed.
                BaseDataObject result = new BaseDataObject(data.getResult()){

                    @Override
                    protected void parse(JSONObject jsonObject) throws JSONException {
                    }

                };
                if(result.isOK()){
                    
                }
            }
            }
        }

        @Override
        public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(bundle);
            return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), object);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            // Restores the filter chosen before a configuration change, so the first load in
            // onActivityCreated asks for the same type.
            currentType = savedInstanceState.getString(TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
        if(savedInstanceState != null){
            currentType = savedInstanceState.getString(TYPE);
        }
            // The fragment object, and with it this list, can outlive its view, for example on the
            // back stack. Without the clear, the first page loaded again in onActivityCreated
            // would be added after the old items and show twice.
            notifications.clear();
        View baseContainer =  getBaseContainer(inflater);
        this.initClear();
        RelativeLayout screenContainer = getScreenContainer();
        // With a non-null root, inflate attaches the layout to screenContainer and returns that
        // root, so the findViewById calls below search the whole screen container.
        View view = inflater.inflate(R.layout.profile_tab_screen_layout, screenContainer);
        showHeaderText(getString(R.string.header_profile));
        userImage = (ImageView) view.findViewById(R.id.userImage);
        txtBirthday = (TextView) view.findViewById(R.id.txtBirthday);
        txtName = (TextView) view.findViewById(R.id.txtName);
        txtPhone = (TextView) view.findViewById(R.id.txtPhone);
        btnSendSms = (Button) view.findViewById(R.id.btnSendSms);
        btnSendPromo = (Button) view.findViewById(R.id.btnSendPromo);
        notificationsLayout = (ViewGroup) view.findViewById(R.id.notifications);
        notificationsLstView = (ListView) notificationsLayout.findViewById(R.id.notificationsListView);
        adapter = new NotificationListAdapter(getActivity(), notifications);
        notificationsLstView.setAdapter(adapter);
        // Pagination uses the number of items already held, not the page argument: with 20
        // notifications loaded, the next request is sent with skip 20.
        notificationsLstView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                swipeLayout.setRefreshing(true);
                int skip = notifications.size();
                getNotifications(currentType, skip);
            }
        });
        // Chooses where to go by resource type first. Firms and firm comments open the company
        // screen by resourceId, and news and news comments open news details. If neither matches,
        // a non-empty link opens a browser, and failing that a promo code opens the promo screen.
        // The literal string "null" counts as absent.
        notificationsLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                NotificationObject notification = (NotificationObject) adapterView.getItemAtPosition(position);
                String resourceType = notification.getResourceType();
                if(resourceType != null){
                    String link = notification.getLink();
                    String promocode = notification.getPromocode();
                    String resourceId = notification.getResourceId();
                    if(resourceType.equalsIgnoreCase("firm") || resourceType.equalsIgnoreCase("comment_firm")){
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_OBJECT", resourceId);
                        BaseFragmentScreen fragment = new AboutCompanyScreen();
                        fragment.setArguments(bundle);
                        ((MainActivity) getActivity()).showScreen(fragment);
                    } else if(resourceType.equalsIgnoreCase("news") || resourceType.equalsIgnoreCase("comment_news")){
                        Bundle bundle = new Bundle();
                        NewsObject news = new NewsObject(resourceId, true);
                        bundle.putParcelable("news_object", news);
                        BaseFragmentScreen fragment = new NewsDetailsScreen();
                        fragment.setArguments(bundle);
                        ((MainActivity) getActivity()).showScreen(fragment);
                    } else if((link != null) && (link.length() > 0) && (!link.equalsIgnoreCase("null"))){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getLink()));
                        getActivity().startActivity(browserIntent);
                    } else if((promocode != null) && (promocode.length() > 0) && (!promocode.equalsIgnoreCase("null")) ){
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence("promo_code", promocode);
                        BaseFragmentScreen screen = new PromoScreen();
                        screen.setArguments(bundle);
                        ((MainActivity) getActivity()).showScreen(screen);
                    }
                }
                // Marking as read happens whether or not a destination matched, even when
                // resourceType is null, but only for notifications still flagged new.
                if(notification.isNew()){
                    markNotificationsAsRead(notification);
                }
            }
        });
        containerRegisterButton = (ViewGroup) view.findViewById(R.id.containerRegisterButton);
        btnEnter = (Button) containerRegisterButton.findViewById(R.id.btnEnter);
        btnRegistration = (Button) containerRegisterButton.findViewById(R.id.btnRegistration);
        TextView lblRules = (TextView) containerRegisterButton.findViewById(R.id.lblRules);
        // Makes links inside the rules label clickable; without a movement method, spans in a
        // TextView do not respond to taps.
        lblRules.setMovementMethod(LinkMovementMethod.getInstance());
        RegistrationManager registrationManager = RegistrationManager.getInstance();
        // Only a sent profile gets the filter tabs, swipeLayout and the notification list; the
        // else branch leaves swipeLayout unassigned, and onActivityCreated then skips the load
        // that would use it.
        if(registrationManager.isProfileSend()){
            userImage.setImageBitmap(registrationManager.getUserImage());
            txtBirthday.setText(registrationManager.getBirthday());
            txtName.setText(registrationManager.getFirstName());
            txtPhone.setText(registrationManager.getPhoneNumber());
            containerRegisterButton.setVisibility(View.GONE);
            notificationsLayout.setVisibility(View.VISIBLE);
            allBtn = notificationsLayout.findViewById(R.id.btnAll);
            actionsBtn = notificationsLayout.findViewById(R.id.btnAction);
            commentsBtn = notificationsLayout.findViewById(R.id.btnComments);
            companiesBtn = notificationsLayout.findViewById(R.id.btnCompanies);
            allBtn.setOnClickListener(this);
            actionsBtn.setOnClickListener(this);
            commentsBtn.setOnClickListener(this);
            companiesBtn.setOnClickListener(this);
            // Highlights the tab matching the restored filter; a value outside the four constants
            // leaves no tab selected.
            if(currentType.equals(ALL)){
                allBtn.setSelected(true);
            } else if(currentType.equals(DISCOUNT)){
                actionsBtn.setSelected(true);
            } else if(currentType.equals(COMMENTS)){
                commentsBtn.setSelected(true);
            } else if(currentType.equals(FIRMS)){
                companiesBtn.setSelected(true);
            }
            swipeLayout = (SwipeRefreshLayout) notificationsLayout.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);
            // Takes color resource ids, which the swipe indicator cycles through while refreshing.
            swipeLayout.setColorScheme(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_orange_light,
                    R.color.holo_red_light);
            btnSendPromo.setEnabled(true);
            btnSendPromo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showScreen(new PromoScreen());
                }
            });
            // The pencil button opens the personal data screen with edit_mode set, which is
            // different from the registration flow offered when no profile has been sent.
            showRightButton(R.drawable.topbar_icon_pencil, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("edit_mode", true);
                    BaseFragmentScreen screen = new ProfilePersonalDataScreen();
                    screen.setArguments(bundle);
                    ((MainActivity) getActivity()).showScreen(screen);
                }
            });
        } else {
            containerRegisterButton.setVisibility(View.VISIBLE);
            notificationsLayout.setVisibility(View.GONE);
            btnSendPromo.setEnabled(false);
            btnRegistration.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() != null){
                        ((MainActivity) getActivity()).showScreen(new RegisterPhoneScreen());
                    }
                }
            });

            btnEnter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() != null){
                        ((MainActivity) getActivity()).showScreen(new LoginScreen());
                    }
                }
            });
        }

        // The SMS button depends only on whether a check code was sent, apart from the profile
        // branch above, so it can be enabled for an unregistered user.
        if(registrationManager.isCheckCodeSend()){
            btnSendSms.setEnabled(true);
            btnSendSms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showScreen(new SmsScreen());
                }
            });
        } else {
            btnSendSms.setEnabled(false);
        }
        RegistrationManager.getInstance().printState();
        return baseContainer;
    }

    /**
     * The first page is requested here, at skip 0, and only for a sent profile; by this point
     * onCreateView has assigned swipeLayout for that case.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, currentType);
        RegistrationManager registrationManager = RegistrationManager.getInstance();
        if(registrationManager.isProfileSend()){
            Logger.d(TAG, "isProfileSend == true");
            swipeLayout.setRefreshing(true);
            getNotifications(currentType, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter is written before super so the bundle already holds it when the base class
        // saves.
        outState.putString(TYPE, currentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setData(Bundle bundle) {
    }

    /**
     * Handles the four filter tabs. A tap on the already selected tab is ignored, so it does not
     * reload. Otherwise the list is cleared and shown empty before page 0 of the new type is
     * requested. An unknown id keeps the current filter but still reloads.
     */
    @Override
    public void onClick(View view) {
        if(!view.isSelected()){
            selectTabButton(view);
            switch (view.getId()) {
                case R.id.btnAll:
                    currentType = ALL;
                    break;
                case R.id.btnAction:
                    currentType = DISCOUNT;
                    break;
                case R.id.btnComments:
                    currentType = COMMENTS;
                    break;
                case R.id.btnCompanies:
                    currentType = FIRMS;
                    break;
                default:
                    break;
            }
            notifications.clear();
            adapter.notifyDataSetChanged();
            getNotifications(currentType, 0);
        }
    }

    /**
     * Deselects every direct child of the tabs container and then selects the tapped view, so
     * exactly one tab looks active only if all tab buttons are direct children of that container.
     */
    private void selectTabButton(View button) {
        ViewGroup layout = (ViewGroup) getScreenContainer().findViewById(R.id.notifications_tabs);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setSelected(false);
        }
        button.setSelected(true);
    }

    /**
     * Builds the query: procedure name, the user's hash, notify_type unless the type is all
     * (compared without case), and skip as a decimal string. For example, the type comments with
     * skip 40 sends notify_type=comments and skip=40. Nothing is queued when the fragment is
     * detached.
     */
    public void getNotifications(String type, int skip){
        if(getActivity() != null){
            Logger.d(TAG, "getNotifications type: " + type + ", skip: " + skip);
            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            pair.add(new BasicNameValuePair("proc_name", "get_notifications"));
            pair.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            if(!type.equalsIgnoreCase("all")){
                pair.add(new BasicNameValuePair("notify_type", type));
            }
            pair.add(new BasicNameValuePair("skip", Integer.toString(skip)));
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopping-app.example/func/", pair));
            LoaderCommand loaderCommand = new LoaderCommand();
            // Loading itself is left to LoaderCommandManager; the result comes back through
            // notificationsCallback.
            loaderCommand.setData(bundle).setLoaderCallback(notificationsCallback).setLoaderId(ELoader.GET_NOTIFICATIONS);
            LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
        }
    }
    /**
     * Pull-to-refresh resets the list exactly as a tab change does. The spinner is already running
     * from the gesture, and notificationsCallback turns it off.
     */
    @Override
    public void onRefresh() {
        notifications.clear();
        adapter.notifyDataSetChanged();
        getNotifications(currentType, 0);
    }
    /**
     * Builds a PUT request for one notification: the hash goes in the URL parameters, is_new=false
     * in the body, and the notification id forms the last path segment. It is queued with
     * markNotificationAsReadCallback under its own loader id, so it does not clash with list
     * loading.
     */
    public void markNotificationsAsRead(NotificationObject notification){
        RegistrationManager registrationManager = RegistrationManager.getInstance();
        String hash = registrationManager.getHash();
        List<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();
        paramsUrl.add(new BasicNameValuePair("hash", hash));
        List<NameValuePair> paramsBody = new ArrayList<NameValuePair>();
        paramsBody.add(new BasicNameValuePair("is_new",  "false"));
        ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopping-app.example/" + notification.getId() + "/", paramsUrl, paramsBody);
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);
        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand.setData(bundle)
                .setLoaderId(ELoader.MARK_NOTIFICATIONS_AS_READ)
                .setLoaderCallback(markNotificationAsReadCallback);
        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    };
}
