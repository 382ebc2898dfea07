/*
 * Shows a printed journal as a swipeable page reader with a thumbnail list kept in sync with it.
 * onCreate reads a parcelable journal from the intent extras and groups its page ids into spreads
 * with groupPages. It hands that same spread list to both the pager adapter and the gallery
 * adapter, so a position means the same spread in both. Page swipes and gallery taps both go
 * through setSelection, which keeps the stored position, the pager and the gallery highlight in
 * step. That position is saved with the instance state and reapplied when the activity is
 * recreated.
 */
package com.dalmevio.maller;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmevio.maller.adapters.JournalGalleryAdapter;
import com.dalmevio.maller.adapters.JournalPagerAdapter;
import com.dalmevio.maller.data.JournalObject;
import com.dalmevio.maller.views.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

public class PrintedVersionActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

    /**
     * Key under which the current spread index survives activity recreation.
     */
    private static final String BUNDLE_POSITION = "bundlePosition";

    private JournalObject journalObject;
    private ImageViewPager pager;
    private ListView gallery;

    /**
     * Index of the current spread, not of a single page; it starts at the first spread.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printed_version_layout);

        Bundle extras = getIntent().getExtras();

        // Without extras nothing is set up, and pager and gallery stay null.
        if (extras != null) {
            journalObject = extras.getParcelable("KEY_OBJECT");
            List<Pair<String, String>> pages = groupPages(journalObject.getPages());
            pager = (ImageViewPager) findViewById(R.id.pager);
            pager.setAdapter(new JournalPagerAdapter(this, pages));
            pager.setOnPageChangeListener(this);
            gallery = (ListView) findViewById(R.id.gallery);
            JournalGalleryAdapter adapter = new JournalGalleryAdapter(this, pages);
            gallery.setAdapter(adapter);
            gallery.setOnItemClickListener(this);
            // Restoring happens only after both adapters are attached, because setSelection drives
            // the pager and the gallery adapter.
            if (savedInstanceState != null) {
                position = savedInstanceState.getInt(BUNDLE_POSITION);
                setSelection(position);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_POSITION, position);
    }

    // The first page is shown alone, the rest are paired as spreads
    private List<Pair<String, String>> groupPages(List<String> pages) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        if (pages == null || pages.size() == 0) {
            return result;
        }
        // Example with five pages p0..p4: the loop visits i=1 and i=3, giving (p0,null), (p1,p2),
        // (p3,p4).
        result.add(new Pair<String, String>(pages.get(0), null));
        for (int i = 1; i < pages.size(); i += 2) {
            String secondPage = null;
            // The second page is taken only while i+1 is still a valid index, so with an even
            // number of pages the last spread has a null second page.
            if (i + 1 <= pages.size() - 1) {
                secondPage = pages.get(i + 1);
            }
            result.add(new Pair<String, String>(pages.get(i), secondPage));
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setSelection(position);
    }

    /**
     * Both selection sources end up here. The gallery adapter only records the index, so
     * invalidateViews is what redraws the rows with the new highlight.
     */
    private void setSelection(int position) {
        this.position = position;
        pager.setCurrentItem(position);
        ((JournalGalleryAdapter) gallery.getAdapter()).setSelected(position);
        gallery.smoothScrollToPosition(position);
        gallery.invalidateViews();
    }

}
