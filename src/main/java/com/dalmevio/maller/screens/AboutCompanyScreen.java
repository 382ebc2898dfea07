/*
 * Shows the details of one company and lets a registered user act on it. The company id comes from
 * the fragment arguments. Once the activity exists, two GET loaders are queued through
 * LoaderCommandManager: one for the company, one for its comments. When the company arrives,
 * setCompany stores it in the shared company field and fills every section of the layout; if the
 * company has locations, it then asks for taxi data through the support LoaderManager. The
 * favourite, subscription and rating buttons each send a PUT request built from company.getId(),
 * so they only act after the company is stored. Each PUT callback destroys its loader, updates the
 * stored company on success, and calls refreshButtons to redraw from it.
 */
package com.dalmevio.maller.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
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
import com.dalmevio.maller.data.CommentObject;
import com.dalmevio.maller.data.CommentsList;
import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.data.TaxiInfo;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.HttpPutObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.jsonobjectextractor.BaseSetRequestExtractor;
import com.dalmevio.maller.jsonobjectextractor.ExtractedObject;
import com.dalmevio.maller.jsonobjectextractor.JSONTaxiInfoExtractor;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.screens.fragments.BannerPagerFragment;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.views.CommentItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AboutCompanyScreen extends BaseFragmentScreen implements OnClickListener
{
    /**
     * Log tag passed to every Logger call in this screen.
     */
    public static final String TAG = AboutCompanyScreen.class.getSimpleName();

    /**
     * Null until infoCallback hands a parsed company to setCompany. The click handlers and share
     * check it before use. The favourite, subscription and rating callbacks change its flags after
     * the server accepts a request, then refreshButtons redraws the screen from it.
     */
    private CompanyObject company;
    /**
     * Read from the "KEY_OBJECT" argument in onCreate. It is the path segment of both the company
     * and the comments URLs, and it is passed to CommentScreen as "resource_id". While it is null,
     * no request methods send anything.
     */
    private String companyId;
    /**
     * Assigned in onCreateView and refilled by getCommentsCallback, which clears it and adds one
     * CommentItem per comment.
     */
    private LinearLayout commentsContainer;
    /**
     * Set by sendRating before its request starts, because the rating response does not say which
     * vote was sent. ratingCallback writes this value into the company on success.
     */
    private boolean selectedRating;
    /**
     * Null until getTaxiCallback succeeds through setTaxiInfo. showTaxiView reads it for the taxi
     * title, and the call button reads it for the phone number.
     */
    private TaxiInfo taxiInfo;

    /**
     * Shared by the favourite, subscribe, like, unlike and add-comment buttons. While the profile
     * has not been sent, every one of them only shows the registration warning. Once it has been
     * sent, the view id picks the action.
     */
    private OnClickListener needRegistrationClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!RegistrationManager.getInstance().isProfileSend())
            {
                DialogManager.getInstance().showInfo(getActivity(), getString(R.string.registration_warning));
            }
            else
            {
                switch (v.getId())
                {
                    case R.id.aboutCompanyScreen_addToFavoritesButton:
                        // Sends the opposite of the current flag, so nothing is sent until company
                        // has loaded; the local flag is only flipped after the server confirms.
                        if (company != null)
                            setFavorite(!company.isFavorite());
                        break;
                    case R.id.aboutCompanyScreen_subscribeToNewsButton:
                        if (company != null)
                            setNewsSubscription(!company.isSubscribed());
                        break;
                    case R.id.aboutCompanyScreen_likeButton:
                        if (company != null)
                            sendRating(true);
                        break;
                    case R.id.aboutCompanyScreen_unlikeButton:
                        if (company != null)
                            sendRating(false);
                        break;
                    // Unlike the cases above, this case does not wait for the company to load:
                    // CommentScreen only needs companyId, passed under "resource_id".
                    case R.id.aboutCompanyScreen_addCommentBottomButton:
                        Bundle args = new Bundle();
                        args.putString("resource_id", companyId);
                        BaseFragmentScreen screen = new CommentScreen();
                        screen.setArguments(args);
                        ((MainActivity) getActivity()).showScreen(screen);

                        break;
                }
            }
        }
    };

    @Override
    public void setData(Bundle bundle)
    {
    }

    /**
     * Arguments are read here so that companyId is ready before onActivityCreated issues requests.
     * Without arguments, companyId stays null and the screen loads nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            companyId = bundle.getString("KEY_OBJECT");
            Logger.d(TAG, "companyId " + companyId);
        }
    }

    /**
     * Builds the screen inside the base container that getBaseContainer provides, then wires each
     * button. The five registration-gated buttons go to needRegistrationClickListener; tweet,
     * taxi, place and call-taxi go to this fragment's onClick. The top bar gets a share button on
     * the right and a back button on the left. The return value is the base container, because the
     * screen layout is attached into it rather than returned on its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState)
    {
        View baseContainer = getBaseContainer(inflater);

        initClear();
        showRightButton(R.drawable.topbar_icon_share, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                share();
            }
        });

        RelativeLayout screenContainer = getScreenContainer();
        // When a root is given, inflate attaches the layout to that root and returns the root. So
        // screen is the screen container, and the lookups below search the whole container.
        View screen = inflater.inflate(R.layout.about_company_screen_layout, screenContainer);
        commentsContainer = (LinearLayout) screen.findViewById(R.id.commentsLayout);

        View layout = screen.findViewById(R.id.aboutCompanyScreen_addToFavoritesButton);
        layout.setOnClickListener(needRegistrationClickListener);
        layout = screen.findViewById(R.id.aboutCompanyScreen_subscribeToNewsButton);
        layout.setOnClickListener(needRegistrationClickListener);
        screen.findViewById(R.id.aboutCompanyScreen_tweetButton).setOnClickListener(this);
        layout = screen.findViewById(R.id.aboutCompanyScreen_likeButton);
        layout.setOnClickListener(needRegistrationClickListener);
        layout = screen.findViewById(R.id.aboutCompanyScreen_unlikeButton);
        layout.setOnClickListener(needRegistrationClickListener);
        layout = screen.findViewById(R.id.aboutCompanyScreen_addCommentBottomButton);
        layout.setOnClickListener(needRegistrationClickListener);

        ImageButton taxiButton = (ImageButton) screen.findViewById(R.id.aboutCompanyScreen_taxiButton);
        taxiButton.setOnClickListener(this);
        ImageButton placeButton = (ImageButton) screen.findViewById(R.id.aboutCompanyScreen_placeButton);
        placeButton.setOnClickListener(this);
        screen.findViewById(R.id.aboutCompanyScreen_getTaxiButton).setOnClickListener(this);

        // The back button delegates to the activity, so it behaves like the system back key.
        showLeftButton(R.drawable.back_button, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
        return baseContainer;
    }

    /**
     * The two requests are independent: comments are fetched by id and do not wait for the
     * company. The taxi request is issued later from setCompany, because it needs the company's
     * locations.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.d(TAG, "onActivityCreated ");
        super.onActivityCreated(savedInstanceState);
        if (companyId != null)
        {
            Logger.d(TAG, "companyId " + companyId);
            requestCompanyInfo();
            requestComments();
        }
    }

    /**
     * Builds plain share text as the share_company string, a space, the company name, then the
     * sites. The sites part starts with a space and joins entries with commas. For example, sites
     * ["a.com","b.com"] give " a.com,b.com". With a null site list, only the leading space is
     * appended. Nothing happens until company is loaded.
     */
    private void share()
    {
        if (company != null)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String sites = " ";
            List<String> sitesList = company.getSites();
            if (sitesList != null)
            {
                // A comma goes between entries but not after the last one (i equal to size - 1).
                for (int i = 0; i < sitesList.size(); i++)
                {
                    sites += sitesList.get(i);
                    if (i != sitesList.size() - 1)
                    {
                        sites += ",";
                    }
                }
            }

            String text = String.format("%s %s%s", getString(R.string.share_company), company.getName(), sites);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // The chooser lets the user pick a target app each time instead of a remembered
            // default.
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.select_app)));
        }
    }

    /**
     * Handles the buttons that need no registration: switching the panel between place and taxi
     * mode, calling the taxi, and sharing.
     */
    public void onClick(View v)
    {
        Logger.d(TAG, "click on button");
        switch (v.getId())
        {
            case R.id.aboutCompanyScreen_placeButton:
                showTaxiView(false);
                break;
            case R.id.aboutCompanyScreen_taxiButton:
                showTaxiView(true);
                break;
            case R.id.aboutCompanyScreen_getTaxiButton:
                // The call is only started once taxi info has loaded and its phone is non-empty.
                // ACTION_CALL dials at once instead of opening the dialer.
                if (taxiInfo != null && taxiInfo.getPhone().length() > 0)
                {
                    String uri = "tel:" + taxiInfo.getPhone();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
                break;
            case R.id.aboutCompanyScreen_tweetButton:
                share();
                break;
        }
    }

    /**
     * Builds the company GET with expand=phones,emails,locations, which supplies the lists
     * setCompany reads. The hash parameter is added only when RegistrationManager has one. The
     * request goes through LoaderCommandManager under COMPANY_ABOUT; infoCallback later uses the
     * same id to restart the command on failure.
     */
    private void requestCompanyInfo()
    {
        if (companyId == null)
        {
            Logger.e(TAG, "companyId is null");
        }
        else
        {
            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            pair.add(new BasicNameValuePair("expand", "phones,emails,locations"));
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pair.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopguide.example/" + companyId + "/", pair));
            LoaderCommand loaderCommand = new LoaderCommand();
            loaderCommand.setData(bundle).setLoaderCallback(infoCallback).setLoaderId(ELoader.COMPANY_ABOUT);
            LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
        }
    }

    /**
     * Does nothing except log when given null. Otherwise it stores the company and fills each
     * section. Every list section clears its container before adding rows, so a second call
     * replaces rows instead of duplicating them. refreshButtons and loadLogo read the stored
     * field, so this.company must be assigned before they run.
     */
    private void setCompany(CompanyObject company)
    {

        if (company == null)
        {
            Logger.e(TAG, "company is null");
        }
        else
        {
            this.company = company;
            showHeaderText(company.getName());

            TextView textView = (TextView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_companyName);
            textView.setText(company.getName());

            WebView webView = (WebView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_companyInfoText);
            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            Logger.d(TAG, company.getDescription());

            // The description is rendered as an HTML document with no base URL. With overview mode
            // and wide viewport set above, wide content is scaled to fit the view.
            webView.loadDataWithBaseURL(null, company.getDescription(), "text/html", "UTF-8", null);
            Logger.d(TAG, company.getDescription());
            LinearLayout linksView = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_web);
            List<String> sitesList = company.getSites();
            // Only non-blank site entries become rows, and the section is shown only if at least
            // one row was added. For example, sites ["", "  "] add no rows, so the section is
            // hidden even though the list is non-empty.
            if (sitesList != null && sitesList.size() > 0)
            {
                LinearLayout layout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_siteLayout);
                layout.removeAllViews();
                for (int i = 0; i < company.getSites().size(); i++)
                {
                    String site = company.getSites().get(i);
                    if (site != null && site.trim().length() > 0)
                    {
                        TextView siteView = new TextView(getActivity());
                        siteView.setText(company.getSites().get(i));
                        siteView.setTextColor(getResources().getColor(R.color.about_company_header_text_color));
                        siteView.setTextSize(18);
                        siteView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The tapped row's own text is opened as a URI with ACTION_VIEW,
                                // so the site string must be a full URL for a browser to handle
                                // it.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView) view).getText().toString())));
                            }
                        });
                        layout.addView(siteView);
                    }
                }
                linksView.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            }
            else
            {
                linksView.setVisibility(View.GONE);
            }

            LinearLayout layout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_phones);
            // The section is visible only for a non-null, non-empty phone list; an empty list
            // leaves it hidden and adds no rows.
            layout.setVisibility(company.getPhones() != null && company.getPhones().size() > 0 ? View.VISIBLE : View.GONE);
            if (company.getPhones() != null)
            {
                LinearLayout phoneLayout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_phoneLayout);
                phoneLayout.removeAllViews();
                for (int i = 0; i < company.getPhones().size(); i++)
                {
                    TextView phoneView = new TextView(getActivity());
                    phoneView.setText(company.getPhones().get(i));
                    phoneView.setTextColor(getResources().getColor(R.color.about_company_header_text_color));
                    phoneView.setTextSize(18);
                    phoneView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The number comes from the tapped row's text, so each row dials the
                            // number it shows.
                            String uri = "tel:" + ((TextView) view).getText().toString();
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    });
                    phoneLayout.addView(phoneView);
                }
            }

            LinearLayout emailLayout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_email);
            // Same rule as the phones: the section is visible only for a non-null, non-empty list.
            emailLayout.setVisibility(company.getEmails() != null && company.getEmails().size() > 0 ? View.VISIBLE : View.GONE);
            if (company.getEmails() != null)
            {
                LinearLayout mailLayout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_mailLayout);
                mailLayout.removeAllViews();
                for (int i = 0; i < company.getEmails().size(); i++)
                {
                    TextView emailView = new TextView(getActivity());
                    emailView.setText(company.getEmails().get(i));
                    emailView.setTextColor(getResources().getColor(R.color.about_company_header_text_color));
                    emailView.setTextSize(18);
                    emailView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{((TextView) view).getText().toString()});
                            startActivity(Intent.createChooser(emailIntent, "Отправка письма..."));
                        }
                    });
                    mailLayout.addView(emailView);
                }
            }

            LinearLayout taxiPlaceLayout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_taxiPlaceLayout);
            // Taxi data is requested only when the company has at least one location, because
            // requestTaxiInfo reads the first location's city id. With no locations, no taxi
            // request follows, so the dialog that setTaxiInfo would otherwise dismiss is dismissed
            // here.
            if (company.getLocations() != null && company.getLocations().size() > 0)
            {
                requestTaxiInfo();
                taxiPlaceLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                DialogManager.getInstance().dismiss();
                taxiPlaceLayout.setVisibility(View.GONE);
            }

            refreshButtons();

            loadLogo();

            // The banner pager is added only if no fragment with its tag exists yet. A repeated
            // setCompany therefore keeps the existing pager and does not pass it the new banner
            // list.
            if (company.getBanners() != null)
            {
                if (getChildFragmentManager().findFragmentByTag(BannerPagerFragment.TAG) != null)
                {
                    getChildFragmentManager().findFragmentByTag(BannerPagerFragment.TAG);
                }
                else
                {
                    BannerPagerFragment fragment = new BannerPagerFragment();
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("BANNERS_URL", company.getBanners());
                    fragment.setArguments(bundle);
                    transaction.add(R.id.aboutCompanyScreen_banner, fragment, BannerPagerFragment.TAG).commit();

                }
            }
        }
    }

    /**
     * Loads the logo by id into its ImageView. The same stub drawable is shown while loading, for
     * an empty URI and on failure. The image is cached in memory and on disk, honours EXIF
     * orientation and fades in over 1000 ms. RGB_565 stores 2 bytes per pixel instead of 4, with
     * no alpha channel. Only called from setCompany, after company is set.
     */
    private void loadLogo()
    {
        ImageView logo = (ImageView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_logo);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_empty_stub) // resource or drawable
                .showImageForEmptyUri(R.drawable.photo_empty_stub) // resource or
                                                                   // drawable
                .showImageOnFail(R.drawable.photo_empty_stub) // resource or
                                                              // drawable
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(1000))
                .build();
        String imageUrl = "http://shopguide.example/photo/" + company.getLogo() + "/?orig=true";
        ImageLoader.getInstance().displayImage(imageUrl, logo, options);
    }

    /**
     * Fetches the comment list with expand=owner and queues it under COMPANY_GET_COMMENTS. Unlike
     * requestCompanyInfo, it sends no hash and does not check companyId for null.
     */
    private void requestComments()
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("expand", "owner"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopguide.example/" + companyId + "/comments/", pairs));

        Logger.d(TAG, "https://api.shopguide.example/" + companyId + "/comments/");

        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand.setData(bundle).setLoaderCallback(getCommentsCallback).setLoaderId(ELoader.COMPANY_GET_COMMENTS);
        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }

    /**
     * Result handler for the company GET. Results that arrive while the fragment is detached are
     * dropped. The loader is destroyed first, so a later request with the same id builds a fresh
     * loader instead of getting the cached result redelivered.
     */
    LoaderCallbacks<AsyncHttpGetResult> infoCallback = new LoaderCallbacks<AsyncHttpGetResult>()
    {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle)
        {
            Logger.d(TAG, "create company info loader");
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data)
        {
            if (getActivity() != null)
            {
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_ABOUT.getId());
                try
                {
                    if (data.getException() == null)
                    {
                        // CompanyObject parses the raw response. isOK separates a company payload
                        // from an error payload carrying a type and a message.
                        CompanyObject result = new CompanyObject(data.getResult());
                        if (result.isOK())
                        {
                            setCompany(result);
                        }
                        else
                        {
                            String errorType = result.getErrorType();

                            // Expired-key and wrong-key errors end here without a retry. Any other
                            // API error is handed to LoaderCommandManager to restart
                            // COMPANY_ABOUT, together with the server's message.
                            if (!"APIExpiredKeyError".equals(errorType) && !"APIWrongKeyError".equals(errorType))
                            {
                                LoaderCommandManager.getInstance().restartCommand(ELoader.COMPANY_ABOUT, result.getErrorMessage());
                            }
                        }
                    }
                    else
                    {
                        LoaderCommandManager.getInstance().restartCommand(ELoader.COMPANY_ABOUT, data.getException().getMessage());
                    }
                }
                catch (NullPointerException ne)
                {
                    ne.printStackTrace();
                    LoaderCommandManager.getInstance().restartCommand(ELoader.COMPANY_ABOUT, "BAD INTERNET CONNECTION");
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader)
        {

        }
    };

    /**
     * Result handler for the comment list. On success, all comment views are replaced with one
     * CommentItem per entry, in list order. API errors and transport exceptions are sent as an
     * error broadcast through ErrorBroadcastReceiver instead of restarting. A HiddenException is
     * dropped without a broadcast.
     */
    LoaderCallbacks<AsyncHttpGetResult> getCommentsCallback = new LoaderCallbacks<AsyncHttpGetResult>()
    {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle)
        {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data)
        {
            if (getActivity() != null)
            {
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_GET_COMMENTS.getId());
                Logger.d(TAG, data.getResult());
                if (data.getException() == null)
                {
                    CommentsList commentsResult = new CommentsList(data.getResult());
                    if (commentsResult.isOK())
                    {
                        List<CommentObject> commentsList = commentsResult.getList();
                        commentsContainer.removeAllViews();
                        for (int i = 0; i < commentsList.size(); i++)
                        {
                            CommentItem comment = new CommentItem(getActivity(), commentsList.get(i));
                            commentsContainer.addView(comment);
                        }
                    }
                    else
                    {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.COMPANY_GET_COMMENTS, commentsResult));
                    }
                }
                else
                {
                    if (!(data.getException() instanceof HiddenException))
                    {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.COMPANY_GET_COMMENTS, data));
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader)
        {
        }
    };

    /**
     * Result handler for the taxi request, which uses the support LoaderManager directly, so
     * failures are not restarted on their own. Each failure shows an alert whose retry button
     * calls requestTaxiInfo again.
     */
    LoaderCallbacks<AsyncHttpGetResult> getTaxiCallback = new LoaderCallbacks<AsyncHttpGetResult>()
    {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle bundle)
        {
            Logger.d(TAG, "create company comments loader");
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data)
        {
            try
            {
                if (getActivity() != null)
                {
                    getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_GET_TAXI.getId());

                    if (data.getException() != null)
                    {
                        DialogManager.getInstance().showAlert(getActivity(), data.getException().getMessage(), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestTaxiInfo();
                            }
                        }, getActivity().getString(R.string.retry));
                    }
                    else
                    {
                        JSONTaxiInfoExtractor extractor = new JSONTaxiInfoExtractor(data.getResult());
                        ExtractedObject<TaxiInfo> result = extractor.extract();
                        // A response without any status counts as success, the same as an explicit
                        // OK. Only an explicit non-OK status reaches the error branch.
                        if (result.getStatus() == null || result.isOK())
                        {
                            setTaxiInfo(result.getObject());
                        }
                        else
                        {
                            String message = result.getErrorObject().getErrorMessage();
                            // A non-OK status with an empty or missing message shows nothing and
                            // offers no retry.
                            if (message != null && message.length() > 0)
                            {
                                DialogManager.getInstance().showAlert(getActivity(), message, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestTaxiInfo();
                                    }
                                }, getActivity().getString(R.string.retry));
                            }
                        }
                    }
                }
            }
            catch (NullPointerException ne)
            {
                ne.printStackTrace();
                DialogManager.getInstance().showAlert(getActivity(), "BAD INTERNET CONNECTION", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestTaxiInfo();
                    }
                }, getActivity().getString(R.string.retry));
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader)
        {
        }
    };

    /**
     * Switches the shared panel between place mode and taxi mode. Place mode uses a blue
     * background, hides the call button and shows the first location's description. Taxi mode uses
     * an orange background, shows the call button and shows the taxi message. INVISIBLE keeps the
     * call button's space in the layout, so the panel does not shift when switching.
     */
    private void showTaxiView(boolean isTaxi)
    {
        RelativeLayout layout = (RelativeLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_placeOrTaxiLayout);
        layout.setBackgroundDrawable(getResources().getDrawable(
                isTaxi ? R.drawable.taxi_elements_big_orange_changed : R.drawable.taxi_elements_big_blue_changed));

        Button button = (Button) getScreenContainer().findViewById(R.id.aboutCompanyScreen_getTaxiButton);
        button.setVisibility(isTaxi ? View.VISIBLE : View.INVISIBLE);

        TextView textView = (TextView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_taxiTitle);

        if (isTaxi)
        {
            // Before taxi data arrives, the title keeps whatever text it showed before.
            if (taxiInfo != null)
            {
                textView.setText(taxiInfo.getMessage());
            }
        }
        else
        {
            // The place title stays unchanged until setCompany has stored a company.
            if (company != null && company.getLocations() != null && company.getLocations().size() > 0)
            {
                textView.setText(company.getLocations().get(0).getDescription());
            }
        }
    }

    /**
     * Asks for the taxi number using the first location's city id and the company id. It must run
     * after setCompany, because it reads company. initLoader with an id that has not been
     * destroyed returns the existing loader, which is why each callback destroys its id before a
     * retry can start.
     */
    private void requestTaxiInfo()
    {
        if (companyId != null && company.getLocations() != null)
        {
            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            pair.add(new BasicNameValuePair("proc_name", "get_taxi_number"));
            pair.add(new BasicNameValuePair("city_id", company.getLocations().get(0).getCityId()));
            pair.add(new BasicNameValuePair("firm_id", company.getId()));

            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("https://api.shopguide.example/func/", pair));

            getActivity().getSupportLoaderManager().initLoader(ELoader.COMPANY_GET_TAXI.getId(), bundle, getTaxiCallback);
        }
    }

    /**
     * After storing the data, the panel is put into place mode; taxi mode appears only when the
     * user taps the taxi button.
     */
    private void setTaxiInfo(TaxiInfo info)
    {
        taxiInfo = info;
        DialogManager.getInstance().dismiss();
        showTaxiView(false);
    }

    /**
     * value is the requested new state: true sends action=add and false sends action=remove. The
     * hash, when present, goes both in the URL parameters and in the body. The loader id
     * COMPANY_FAVORITE ties the request to favoriteCallback.
     */
    private void setFavorite(boolean value)
    {
        if (companyId != null)
        {
            List<NameValuePair> pairsUrl = new ArrayList<NameValuePair>();
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pairsUrl.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }

            List<NameValuePair> pairsBody = new ArrayList<NameValuePair>();
            pairsBody.add(new BasicNameValuePair("proc_name", "set_favorites"));
            pairsBody.add(new BasicNameValuePair("entity", "firms"));
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pairsBody.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }
            if (value)
            {
                pairsBody.add(new BasicNameValuePair("action", "add"));
            }
            else
            {
                pairsBody.add(new BasicNameValuePair("action", "remove"));
            }
            pairsBody.add(new BasicNameValuePair("id", company.getId()));

            ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopguide.example/func/", pairsUrl, pairsBody);
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", postParamsEntity);

            getActivity().getSupportLoaderManager().initLoader(ELoader.COMPANY_FAVORITE.getId(), bundle, favoriteCallback);
        }
    }

    /**
     * On success, the local favourite flag is flipped instead of being read back from the server.
     * This matches the state requested only because the click handler always asks for the opposite
     * of the current flag. For example, isFavorite false sends add; on success the flag becomes
     * true and the star and label switch to "remove".
     */
    LoaderCallbacks<AsyncHttpPutResult> favoriteCallback = new LoaderCallbacks<AsyncHttpPutResult>()
    {
        @Override
        public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle args)
        {
            Logger.d(TAG, "create company favorite loader");
            IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(args);
            return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data)
        {
            try
            {
                if (getActivity() != null)
                {
                    getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_FAVORITE.getId());

                    if (data.getException() != null)
                    {
                        DialogManager.getInstance().showAlert(getActivity(), data.getException().getMessage());
                    }
                    else
                    {
                        BaseSetRequestExtractor extractor = new BaseSetRequestExtractor(data.getResult());
                        ExtractedObject<Object> result = extractor.extract();
                        // As with the taxi result, a missing status counts as success.
                        if (result.getStatus() == null || result.isOK())
                        {
                            company.setFavorite(!company.isFavorite());
                            refreshButtons();
                        }
                        else
                        {
                            String message = result.getErrorObject().getErrorMessage();
                            if (message != null && message.length() > 0)
                            {
                                DialogManager.getInstance().showAlert(getActivity(), message);
                            }
                        }
                    }
                }
            }
            catch (NullPointerException ne)
            {
                ne.printStackTrace();
                DialogManager.getInstance().showAlert(getActivity(), "BAD INTERNET CONNECTION");
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPutResult> loader)
        {

        }
    };

    /**
     * Same request shape as setFavorite, with procedure subscribe_news and loader id
     * COMPANY_SUBSCRIBED. value true subscribes and false unsubscribes.
     */
    private void setNewsSubscription(boolean value)
    {
        if (companyId != null)
        {
            List<NameValuePair> pairsUrl = new ArrayList<NameValuePair>();
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pairsUrl.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }
            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            pair.add(new BasicNameValuePair("proc_name", "subscribe_news"));
            pair.add(new BasicNameValuePair("entity", "firms"));
            if (value)
            {
                pair.add(new BasicNameValuePair("action", "add"));
            }
            else
            {
                pair.add(new BasicNameValuePair("action", "remove"));
            }
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pair.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }
            pair.add(new BasicNameValuePair("id", company.getId()));

            ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopguide.example/func/", pairsUrl, pair);
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", postParamsEntity);

            getActivity().getSupportLoaderManager().initLoader(ELoader.COMPANY_SUBSCRIBED.getId(), bundle, newsCallback);
        }
    }

    /**
     * On success, the local subscription flag is flipped, relying on the request having asked for
     * the opposite of the current flag. refreshButtons then updates the subscribe label.
     */
    LoaderCallbacks<AsyncHttpPutResult> newsCallback = new LoaderCallbacks<AsyncHttpPutResult>()
    {
        @Override
        public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle)
        {
            Logger.d(TAG, "create company news subscribed loader");
            IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(bundle);
            return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data)
        {
            try
            {
                if (getActivity() != null)
                {
                    getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_SUBSCRIBED.getId());

                    if (data.getException() != null)
                    {
                        DialogManager.getInstance().showAlert(getActivity(), data.getException().getMessage());
                    }
                    else
                    {
                        BaseSetRequestExtractor extractor = new BaseSetRequestExtractor(data.getResult());
                        ExtractedObject<Object> result = extractor.extract();
                        if (result.getStatus() == null || result.isOK())
                        {
                            company.setSubscribed(!company.isSubscribed());
                            refreshButtons();
                        }
                        else
                        {
                            String message = result.getErrorObject().getErrorMessage();
                            if (message != null && message.length() > 0)
                            {
                                DialogManager.getInstance().showAlert(getActivity(), message);
                            }
                        }
                    }
                }
            }
            catch (NullPointerException ne)
            {
                ne.printStackTrace();
                DialogManager.getInstance().showAlert(getActivity(), "BAD INTERNET CONNECTION");
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPutResult> loader)
        {
        }
    };

    /**
     * Sends a like when value is true and a dislike when false. The choice is kept in
     * selectedRating first, because the callback needs it and the response does not carry it.
     */
    private void sendRating(boolean value)
    {
        if (companyId != null)
        {
            selectedRating = value;
            List<NameValuePair> pairsUrl = new ArrayList<NameValuePair>();
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pairsUrl.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }

            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            pair.add(new BasicNameValuePair("proc_name", "resource_vote"));
            pair.add(new BasicNameValuePair("entity", "firms"));
            if (value)
            {
                pair.add(new BasicNameValuePair("action", "like"));
            }
            else
            {
                pair.add(new BasicNameValuePair("action", "dislike"));
            }
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pair.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }
            pair.add(new BasicNameValuePair("id", company.getId()));

            ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopguide.example/func/", pairsUrl, pair);
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", postParamsEntity);

            getActivity().getSupportLoaderManager().initLoader(ELoader.COMPANY_RATING.getId(), bundle, ratingCallback);
        }
    }

    /**
     * On success, the vote kept in selectedRating is written into the company. refreshButtons then
     * picks between the rate buttons and the rate result from the company's vote state.
     */
    LoaderCallbacks<AsyncHttpPutResult> ratingCallback = new LoaderCallbacks<AsyncHttpPutResult>()
    {
        @Override
        public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle)
        {
            Logger.d(TAG, "create company rating loader");
            IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(bundle);
            return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data)
        {
            try
            {
                if (getActivity() != null)
                {
                    getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_RATING.getId());

                    if (data.getException() != null)
                    {
                        DialogManager.getInstance().showAlert(getActivity(), data.getException().getMessage());
                    }
                    else
                    {
                        BaseSetRequestExtractor extractor = new BaseSetRequestExtractor(data.getResult());
                        ExtractedObject<Object> result = extractor.extract();
                        if (result.getStatus() == null || result.isOK())
                        {
                            company.setRating(selectedRating);
                            refreshButtons();
                        }
                        else
                        {
                            String message = result.getErrorObject().getErrorMessage();
                            if (message != null && message.length() > 0)
                            {
                                DialogManager.getInstance().showAlert(getActivity(), message);
                            }
                        }
                    }
                }
            }
            catch (NullPointerException ne)
            {
                ne.printStackTrace();
                DialogManager.getInstance().showAlert(getActivity(), "BAD INTERNET CONNECTION");
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPutResult> loader)
        {
        }
    };

    /**
     * Redraws the favourite star and label, the subscribe label, and the rating area from the
     * stored company, so company must already be set. The rate buttons and the rate result are
     * driven by the same hasMyVote value in opposite directions, so exactly one of the two is
     * visible at any time.
     */
    private void refreshButtons()
    {
        ImageView imageView = (ImageView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_favoriteStar);
        TextView textView = (TextView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_favoriteTitle);
        if (company.isFavorite())
        {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.menu_icons_star));
            textView.setText(R.string.remove_from_favorites);
        }
        else
        {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_icons_star));
            textView.setText(R.string.add_to_favorites);
        }

        textView = (TextView) getScreenContainer().findViewById(R.id.aboutCompanyScreen_subscribeTitle);

        if (company.isSubscribed())
        {
            textView.setText(R.string.unsubscribe_to_news_button);
        }
        else
        {
            textView.setText(R.string.subscribe_to_news_button);
        }
        LinearLayout layout;

        layout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_rateButtonsLayout);
        // Once the user has voted, the like and unlike buttons are hidden so a second vote cannot
        // be sent from this screen.
        if (company.hasMyVote())
        {
            layout.setVisibility(View.GONE);
        }
        else
        {
            layout.setVisibility(View.VISIBLE);
        }

        layout = (LinearLayout) getScreenContainer().findViewById(R.id.aboutCompanyScreen_rateResultLayout);
        if (!company.hasMyVote())
        {
            layout.setVisibility(View.GONE);
        }
        else
        {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void sendCommentRequest(String comment)
    {
        if (comment == null || comment.length() == 0)
        {
            DialogManager.getInstance().showAlert(getActivity(), getString(R.string.input_comment));
        }
        else
        {
            List<NameValuePair> pairsUrl = new ArrayList<NameValuePair>();
            if (RegistrationManager.getInstance().getHash() != null)
            {
                pairsUrl.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
            }

            List<NameValuePair> pair = new ArrayList<NameValuePair>();
            pair.add(new BasicNameValuePair("resource", company.getId()));
            pair.add(new BasicNameValuePair("text", comment));

            ParamsEntity postParamsEntity = new ParamsEntity("https://api.shopguide.example/create/comment/", pairsUrl, pair);
            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_OBJECT", postParamsEntity);

            getActivity().getSupportLoaderManager().initLoader(ELoader.COMPANY_ADD_COMMENT.getId(), bundle, addCommentCallback);
        }
    }

    /**
     * Loader result for the comment request. Like the other set-request callbacks it treats a null
     * status as success and only reports an explicit error status; unlike them, nothing on screen
     * is refreshed after a comment is accepted.
     */
    LoaderCallbacks<AsyncHttpPutResult> addCommentCallback = new LoaderCallbacks<AsyncHttpPutResult>()
    {
        @Override
        public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle)
        {
            Logger.d(TAG, "create company add comment loader");
            IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(bundle);
            return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data)
        {
            try
            {
                if (getActivity() != null)
                {
                    getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_ADD_COMMENT.getId());

                    if (data.getException() != null)
                    {
                        DialogManager.getInstance().showAlert(getActivity(), data.getException().getMessage());
                    }
                    else
                    {
                        BaseSetRequestExtractor extractor = new BaseSetRequestExtractor(data.getResult());
                        ExtractedObject<Object> result = extractor.extract();
                        if (result.getStatus() != null && !result.isOK())
                        {
                            String message = result.getErrorObject().getErrorMessage();
                            if (message != null && message.length() > 0)
                            {
                                DialogManager.getInstance().showAlert(getActivity(), message);
                            }
                        }
                    }
                }
            }
            catch (NullPointerException ne)
            {
                ne.printStackTrace();
                DialogManager.getInstance().showAlert(getActivity(), "BAD INTERNET CONNECTION");
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPutResult> loader)
        {
        }
    };
}
