package com.dalmevio.maller.managers;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.dalmevio.maller.utils.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Keep too much bitmaps in memory can lead to out of memory error.
 * ImageCache must be used for more efficient download and memory using
 */
@Deprecated
public class ImageCache{
	
	private static final String TAG = ImageCache.class.getSimpleName();
	
	protected static final long MB = 1024 * 1024;
	private static ImageCache instance = null;
	
	private LruCache<String,Bitmap> lruCache;
	
	private ReentrantLock lock = new ReentrantLock();
	
	private final long memorySize = getMaxCacheMemory();
	
	
    private ImageCache() {
    	// The limit is in KB, and each bitmap counts by its size in KB.
    	lruCache = new LruCache<String, Bitmap>((int)(memorySize / 1024)) {
    		@Override
    		protected int sizeOf(String key, Bitmap bitmap) {
    			return bitmap.getByteCount() / 1024;
    		}
    	};
    }
    
    private static long getMaxCacheMemory(){
    	long result = MB;
    	
    	long maxMemory = Runtime.getRuntime().maxMemory();
    	long totalMemory = Runtime.getRuntime().totalMemory();
    	long freeMemory = Runtime.getRuntime().freeMemory();
    	
    	Logger.d(TAG, "maxMemoryKb: "+maxMemory/1024);
    	Logger.d(TAG, "totalMemoryKb: "+ totalMemory/1024);
    	Logger.d(TAG, "freeMemoryKb: "+ freeMemory/1024);
    	
    	// An eighth of the heap, or 1 MB when the heap is smaller than 8 MB.
    	if(maxMemory >= (4 * MB)){
    		long probe = maxMemory/8;
    		Logger.d(TAG, "probeKb: "+probe/1024);
    		if(probe >= MB){
    			result = probe;
    		}
        }
    	
    	Logger.d(TAG, "casheMemoryKb: "+result/1024);
    	
    	return result;
    }
    
    

	public static synchronized ImageCache getInstance() {
        if (instance == null) {
        	instance = new ImageCache();
        }
        return instance;
    }
	
	
	public Bitmap getImage(String key){
		Bitmap bitmap = null;
		lock.lock();
		
		try{
			bitmap = lruCache.get(key);
			Logger.d(TAG,"get images "+key+" image "+bitmap);
		}finally{
			lock.unlock();
		}
		
		
		return bitmap;
	}
	
	public void putImage(String key, Bitmap bitmap){
		
		lock.lock();
		try{
			Logger.d(TAG,"put images "+key+" image "+bitmap);
			
			Logger.d(TAG,"name is null"+ (key == null) +" name is 'null' "+ "null".equals(key));
			
			// Rejects the literal string "null" along with null keys and bitmaps, since LruCache
			// throws on null.
			if(key != null && (!key.equals("null")) && bitmap != null){
				lruCache.put(key, bitmap);
			}
		}finally{
			lock.unlock();
		}
	}

}
