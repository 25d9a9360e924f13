/*
 * Keeps avatar icons in memory keyed by URL, filling the map first from a file in the external
 * cache directory and otherwise by an HTTP download run on a five-thread pool. Every public method
 * first passes its URL through getAvatarUrl, so callers may use either size of URL and still hit
 * the same entry. get returns a refresh placeholder until load, loadWithoutUpdate or read has
 * stored the real icon. When a download finishes for a URL that setUpdate has flagged, load posts
 * a timeline refresh through the shared Handler.
 */
package nu.welriza.moonstrike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.Dip;
import nu.welriza.moonstrike.util.Util;

//アイコンの読込系を全部担当する。

public final class Icon {
	
		/**
		 * Holds 24dp copies for retweet display, keyed by the adjusted URL, and is filled only
		 * once the full-size icon exists in icons.
		 */
		private HashMap<String, Drawable> RT_icons = new HashMap<String, Drawable>();
	
		/**
		 * Read once when the singleton is built, so a later change to the setting does not affect
		 * saving for the life of the process.
		 */
		private boolean cacheEnabled = Setting.enableCache();
	
		private Context context = MoonStrikeApplication.getInstance();	
	
		/**
		 * At most five downloads run at once, and further tasks wait in the pool's queue.
		 */
		private ExecutorService exec = Executors.newFixedThreadPool(5);
	
		/**
		 * Worker threads write to this map while the UI thread reads it, so it is a concurrent map.
		 */
		private ConcurrentHashMap<String, Drawable> icons = new ConcurrentHashMap<String, Drawable>();
		
		private static Icon instance;

		/**
		 * A no-argument Handler binds to the Looper of the thread that builds the singleton, so
		 * the first getInstance call must come from a thread with a Looper, and posted timeline
		 * refreshes run on that thread.
		 */
		private Handler mHandler = new Handler();
		
	/**
	 * URLs flagged by setUpdate, whose finished downloads in load trigger a timeline refresh.
	 */
	private ConcurrentHashMap<String, Boolean> update = new ConcurrentHashMap<String, Boolean>();
	
	public static String getAvatarUrl(String url) {		
	    // For example, when Dip.getInt(48) returns 72, ".../a_normal.png" becomes
	    // ".../a_bigger.png". The result contains no "_normal", so applying this twice changes
	    // nothing.
	    if(Setting.autoIconSize() && (Dip.getInt(48) >= 72) )
	        {
	            url = url.replace("_normal", "_bigger");
	        }
	    return url;
	    }
	
	/**
	 * Returns null when the cache file does not exist, cannot be read or does not decode, so the
	 * icon is downloaded again.
	 */
	private Drawable getCache(String imageUrl) {
		
		imageUrl = getAvatarUrl(imageUrl);
		
		BitmapDrawable d = null;
		FileInputStream inputStream;
		try {
			// A missing file only means nothing is cached, so null is returned and the caller
			// downloads instead.
			inputStream = new FileInputStream(new File(context
					.getExternalCacheDir(), Util.getIconsName(imageUrl)));
		} catch (FileNotFoundException e) {
			return d;
		}
		byte[] buffer = new byte[10024];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			while (true) {
				int len = inputStream.read(buffer);
				// read returns -1 at end of stream, which ends the copy.
				if (len <= 0) {
					break;
				}
				outputStream.write(buffer, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e1) {			
			e1.printStackTrace();
			try {
				inputStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return null;
		}
		byte[] data = outputStream.toByteArray();
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null) {
			return null;
		}
		d = new BitmapDrawable(context.getResources(), bmp);
		return d;
	}
	
	public static synchronized Icon getInstance() {
		if (instance == null) {
			instance = new Icon();
		}
		return instance;
	}
	
	/**
	 * Reads the whole response body into memory. On any failure it closes what was opened and
	 * rethrows, so callers never get partial data.
	 */
	private byte[] http2data(String path) throws Exception {
		byte[] data = null;
		byte[] buffer = new byte[10024];
		HttpURLConnection connection = null;
		URL url;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		int size = 0;
		try {
			url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();

			in = connection.getInputStream();
			out = new ByteArrayOutputStream();

			while (true) {
				size = in.read(buffer);

				if (size <= 0) {
					break;
				}
				out.write(buffer, 0, size);
			}
			out.close();
			in.close();
			connection.disconnect();
			buffer = null;
			data = out.toByteArray();		
		} catch (Exception e) {			
			try {
				if (connection != null) {
					connection.disconnect();
				}
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
			throw e;
		}

		return data;
	}
	
	/**
	 * Downloads and decodes an image. A body that is not an image throws, so nothing null is saved
	 * or stored.
	 */
	private Bitmap http2bitmap(String path) throws Exception {
		byte[] buf = http2data(path);
		Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		if (bmp == null) {
			throw new IOException("not an image: " + path);
		}
		return bmp;
	}

	/**
	 * Writes a lossless PNG named by Util.getIconsName, only when caching is on and external
	 * storage is writable. Failures are logged and the in-memory icon is still used.
	 */
	private void saveInCache(String imageUrl, Bitmap bmp) {
		imageUrl = getAvatarUrl(imageUrl);
		if (cacheEnabled && Util.storageWriteable()) {
			File f = context.getExternalCacheDir();
			// The cache directory can be absent, so it is created before the file is opened.
			if (f.exists() == false) {
				f.mkdirs();
			}
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(new File(f, Util.getIconsName(imageUrl)));
				bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * A URL never passed to setUpdate has no entry and counts as false.
	 */
	private boolean updates(String imageUrl){
		imageUrl = getAvatarUrl(imageUrl);
		if(update.get(imageUrl) == null){
			return false;
		} else {
			return update.get(imageUrl);
		}		
	}
    public Drawable get(String imageUrl){
    	
    	imageUrl = getAvatarUrl(imageUrl);
    	
    	Drawable d = icons.get(imageUrl);
		if (d == null) {
			// The placeholder is not stored, so a later call returns the real icon once it has
			// loaded.
			d = context.getResources().getDrawable(R.drawable.ic_menu_refresh);
		}
		return d;
    }        
    /**
     * リツイート用
     */
    public Drawable getRT(String imageUrl){
    	
    	imageUrl = getAvatarUrl(imageUrl);    	
    	
	// The placeholder copy is not stored either, so the scaled icon replaces it on the first call
	// after loading.
	Drawable d = RT_icons.get(imageUrl);
	if (d == null) {
		if (icons.get(imageUrl) == null) {
			d = context.getResources().getDrawable(R.drawable.ic_menu_refresh);
			d.mutate().setBounds(0, 0, Dip.getInt(24), Dip.getInt(24));
		} else {
			// newDrawable gives a separate instance, so setting 24dp bounds here leaves the
			// timeline's full-size drawable untouched.
			d = icons.get(imageUrl).getConstantState().newDrawable();
			d.mutate().setBounds(0, 0, Dip.getInt(24), Dip.getInt(24));
			RT_icons.put(imageUrl, d);
		}
	}
	return d;
}
    public boolean hasLoaded(String imageUrl){
    	
    	imageUrl = getAvatarUrl(imageUrl);
    	
    	return (icons.get(imageUrl) == null)?false:true;
    }
    /**
     * Does nothing when the icon is already in memory. A cache hit is read on the caller's thread,
     * and only the download runs on the pool. A failed download is only logged, so a later call
     * tries again.
     */
    public void load(final String imageUrl, final TimelineActivity timeline){
    	
    	final String url = getAvatarUrl(imageUrl);
    	
		if (icons.get(url) == null) {
			Drawable d = getCache(url);
			if (d != null) {
				icons.put(url, d);
			} else {
				exec.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Bitmap bmp = http2bitmap(url);
							saveInCache(url, bmp);
							BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), bmp);
							icons.put(url, bmpd);							
							// The refresh runs only for URLs flagged by setUpdate, and only after
							// the icon is stored, so updateTimeline sees it.
							if(updates(url)){								
								mHandler.post(new Runnable() {
									public void run() {										
										timeline.updateTimeline();
									}
								});
							}
						} catch (Exception e) {							
							e.printStackTrace();														
						}
					}
				});
			}
		}
	}
    /**
     * Same as load but never triggers a timeline refresh.
     */
    public void loadWithoutUpdate(final String imageUrl){
    	final String url = getAvatarUrl(imageUrl);
    	if(icons.get(url)==null){
    		Drawable d = getCache(url);
			if (d != null) {
				icons.put(url, d);
			} else {    	
				exec.execute(new Runnable(){
					@Override
					public void run(){
						try{				
						    Bitmap bmp = http2bitmap(url);
						    saveInCache(url, bmp);
						    BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), bmp);
						    icons.put(url, bmpd);						    						
						   }catch(Exception e){				    
						    e.printStackTrace();					    				
				   }
				  }
				});
			}
    	}
    }
    /**
     * Blocks the caller through memory, cache and network in turn, and throws when the download or
     * decoding fails.
     */
    public Drawable read(String url) throws Exception {
    	
    	String imageUrl = getAvatarUrl(url);
    	
    	Drawable d = icons.get(imageUrl);
		if (d != null) {
			return d;
		}
		d = getCache(imageUrl);
		if (d != null) {
			icons.put(imageUrl, d);
			return d;
		}
		Bitmap bmp = http2bitmap(imageUrl);
		saveInCache(imageUrl, bmp);
		BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), bmp);
		icons.put(imageUrl, bmpd);
		return bmpd;
	}
    public void setUpdate(String imageUrl){
    	imageUrl = getAvatarUrl(imageUrl);    
    	update.put(imageUrl, true);    	
    }
    
}
