/*
 * Names "results" as the list field and builds a NewsSearchResultObject from each item's JSON text
 * for the base list class.
 */
package com.dalmevio.maller.data;

public class NewsSearchResultList extends BaseObjectList<NewsSearchResultObject> {

    public NewsSearchResultList(String jsonString) {
        super(jsonString);
    }

    @Override
    public String getListFieldName() {
        return "results";
    }

    @Override
    public NewsSearchResultObject createObject(String item) {
        return new NewsSearchResultObject(item);
    }

}
