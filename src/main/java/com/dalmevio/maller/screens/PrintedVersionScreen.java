/*
 * Displays a journal's page images in a ViewPager, pairing them so the first page stands alone and
 * the rest form two-page spreads. onCreateView inflates the layout and applies a saved pager
 * index; onActivityCreated reads the JournalObject from the KEY_OBJECT argument, groups its pages
 * and sets the adapter. The item-click handler and setData(Bundle) do nothing.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.dalmevio.maller.R;
import com.dalmevio.maller.adapters.JournalPagerAdapter;
import com.dalmevio.maller.data.JournalObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows journal pages in a ViewPager as spreads.
 */
@Deprecated
public class PrintedVersionScreen extends BaseFragmentScreen implements AdapterView.OnItemClickListener {
	/**
	 * Saved-state key holding the pager index.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private static final String TAG = PrintedVersionScreen.class.getSimpleName();

	private ViewPager pager;
	private JournalObject journalObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
		View baseContainer = getBaseContainer(inflater);

		hideAll();

		RelativeLayout screenContainer = getScreenContainer();

		// Inflated without a parent and then added to the container explicitly.
		View screen = inflater.inflate(R.layout.printed_version_layout, null);
		screenContainer.addView(screen);
		pager = (ViewPager) screen.findViewById(R.id.pager);

		if (savedInstanceState != null) {
			final int pagerPosition = savedInstanceState.getInt(STATE_POSITION);
			pager.setCurrentItem(pagerPosition);
		}

		return baseContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			journalObject = arguments.getParcelable("KEY_OBJECT");
			// The adapter receives page pairs rather than single pages.
			pager.setAdapter(new JournalPagerAdapter(getActivity(), groupPages(journalObject.getPages())));
		}

	}

	@Override
	public void setData(Bundle bundle) {

	}

	/**
	 * Builds the spread list: the cover alone, then pages paired in order. With six pages p0 to p5
	 * the result is (p0, null), (p1, p2), (p3, p4), (p5, null); one page gives just (p0, null).
	 * The list must hold at least one page, as get(0) is read unconditionally.
	 */
	private List<Pair<String, String>> groupPages(List<String> pages) {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		// first page add separate
		result.add(new Pair<String, String>(pages.get(0), null));

		String s;
		for (int i = 1; i < pages.size(); i = i + 2) {
			// A right-hand page exists only if index i + 1 is still inside the list; otherwise the
			// spread's second slot is null.
			if ((i + 1) <= pages.size() - 1) {
				s = pages.get(i + 1);
			} else {
				s = null;
			}
			result.add(new Pair<String, String>(pages.get(i), s));

		}

		return result;
	}

	/**
	 * Clicks on items are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
