/*
 * Process-wide cache from loader keys to parsed data objects. The holder class creates the single
 * instance when first accessed. put replaces any earlier entry for a key, and get returns null
 * when none exists.
 */
package com.dalmevio.maller.data;

import com.dalmevio.async.loaders.ELoader;

import java.util.HashMap;
import java.util.Map;

public class DataCache {

    public static class SingletonHolder {
        public static final DataCache HOLDER_INSTANCE = new DataCache();
    }

    private Map<ELoader, BaseDataObject> cache = new HashMap<>();

    private DataCache() {
    }

    public static DataCache getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    public void put(ELoader key, BaseDataObject obj) {
        cache.put(key, obj);
    }

    public BaseDataObject get(ELoader key){
        return cache.get(key);
    }
}
