/*
 * Names "journals" as the list field and builds a JournalObject from each item's JSON text for the
 * base list class.
 */
package com.dalmevio.maller.data;

public class JournalList extends BaseObjectList<JournalObject> {

    public static final String FIELD_JOURNALS = "journals";

    public JournalList(String jsonString) {
        super(jsonString);
    }

    @Override
    public String getListFieldName() {
        return FIELD_JOURNALS;
    }

    @Override
    public JournalObject createObject(String item) {
        return new JournalObject(item);
    }

}
