/*
 * Binds one company's data into an inflated list row: setCompany stores the company and at once
 * fills in the name, short name, view, like and comment counts and favorite state, and starts an
 * asynchronous logo load through the Universal Image Loader singleton.
 */
package com.dalmevio.maller.views.CompaniesCatalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalmevio.maller.R;
import com.dalmevio.maller.data.CompanyObject;

public class CompaniesListItem extends RelativeLayout {

    /**
     * Last company passed to setCompany; setupView reads only this field, so the row changes only
     * when a company is set.
     */
    private CompanyObject company;

    /**
     * Built once per row in the constructor and reused for every logo load of this row.
     */
    private DisplayImageOptions options;


    public CompaniesListItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.company_list_item, this);

        // One stub drawable covers loading, a missing URI and a failed download. Images are cached
        // in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888)
        // and faded in over 1000 ms.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_empty_stub)
                .showImageForEmptyUri(R.drawable.photo_empty_stub)
                .showImageOnFail(R.drawable.photo_empty_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(1000))
                .build();
    }




    /**
     * Each call rebinds every view, so a reused row can be handed a different company.
     */
    public void setCompany(CompanyObject company) {
        this.company = company;

        setupView();
    }


    private void setupView() {
        // A null company leaves every view showing whatever it held before.
        if (null != company) {
            TextView name = (TextView) findViewById(R.id.companyListItem_name);
            name.setText(company.getName());

            TextView org = (TextView) findViewById(R.id.companyListItem_org);
            org.setText(company.getShortName());

            TextView viewsCount = (TextView) findViewById(R.id.companyListItem_viewsCount);
            // Counts go through Integer.toString because TextView.setText(int) would treat the
            // number as a string resource id.
            viewsCount.setText(Integer.toString(company.getViewsCount()));

            TextView likeCount = (TextView) findViewById(R.id.companyListItem_likeCount);
            likeCount.setText(Integer.toString(company.getLikesCount()));

            TextView commentCount = (TextView) findViewById(R.id.companyListItem_commentCount);
            commentCount.setText(Integer.toString(company.getCommentsCount()));

            ImageButton favorite = (ImageButton) findViewById(R.id.companyListItem_favorite);
            favorite.setSelected(company.isFavorite());

            ImageView logo = (ImageView) findViewById(R.id.companyListItem_logo);
            // The logo value is joined into the URL as getLogo returns it; a URL the loader cannot
            // serve falls back to the stub set in options.
            String logoUrl =  "http://shop.example/photo/" + company.getLogo() + "/?orig=true";

            ImageLoader.getInstance().displayImage(logoUrl, logo, options);
        }
    }

}
