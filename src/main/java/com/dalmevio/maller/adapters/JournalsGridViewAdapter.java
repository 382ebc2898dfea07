/*
 * Journal tiles built on GridTileAdapter. It supplies each journal's photo id, and a title that
 * carries the issue number when there is one.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.JournalObject;

import java.util.List;

/**
 * Printed journal covers for a grid: the cover photo above "title, №number".
 */
public class JournalsGridViewAdapter extends GridTileAdapter<JournalObject> {

    public JournalsGridViewAdapter(Context context, int resource, List<JournalObject> objects) {
        super(context, resource, objects, R.drawable.photo_empty_stub);
    }

    @Override
    protected String getTitle(JournalObject journal) {
        // An issue number of zero or less shows just the title. Number 3 fills journal_number with
        // the title and 3.
        return journal.getNumber() > 0
                ? getContext().getString(R.string.journal_number, journal.getTitle(), journal.getNumber())
                : journal.getTitle();
    }

    @Override
    protected String getPhotoId(JournalObject journal) {
        return journal.getPhoto();
    }
}
