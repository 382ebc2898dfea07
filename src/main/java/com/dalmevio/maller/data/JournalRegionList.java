/*
 * Names "journal_regions" as the list field. Each item is built as a JournalRegionObject, which
 * the AreaObject-typed list accepts as a subclass.
 */
package com.dalmevio.maller.data;

public class JournalRegionList extends BaseObjectList<AreaObject> {

    public static final String FIELD_REGIONS = "journal_regions";

    public JournalRegionList(String jsonString) {
        super(jsonString);
    }

    @Override
    public String getListFieldName() {
        return FIELD_REGIONS;
    }

    @Override
    public JournalRegionObject createObject(String item) {
        return new JournalRegionObject(item);
    }

}
