/*
 * Shows HTML strings as clickable TextViews, building and caching one view per item and optionally
 * listing them newest first. add rejects an item whose hash matches one of 200 stored hashes.
 * While each item's HTML is parsed, getDrawable hands back a placeholder and starts a task that
 * fetches the image. When a fetch succeeds, the placeholder takes the bitmap and the owning
 * TextView is given its own text again so it redraws.
 */
package fm.anon.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class KookaAdapter extends BaseAdapter implements Html.ImageGetter {
    Context context;
    ArrayList<String> base = new ArrayList<String>();
    Drawable kookaInternalDrawable;
    View kookaInternalView;
    ArrayList<View> cache = new ArrayList<View>();
    View currentView;
    /**
     * Ring of recent item hashes; once more than 200 items have been added, older slots are
     * overwritten.
     */
    int history[] = new int[200];
    boolean isReverse = false;
    AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
	public void onMovedToScrapHeap(View view) {}
    };

    KookaAdapter(Context ctx, Drawable d, View v, boolean reverse) {
	this.context = ctx;
	this.kookaInternalDrawable = d;
	this.kookaInternalView = v;
	this.isReverse = reverse;
    }
    /**
     * Drops the cached views so they are rebuilt from the new list; history is kept, so earlier
     * items are still rejected by add.
     */
    public void setList(ArrayList<String> inlist) {
        base = inlist;
        cache.clear();
    }

    public boolean add(String item){
	int hash = 0;
	for (int i = 0; i < item.length(); i++) {
	    // Mixes each code point into the hash by shifting it left 3 and XORing in the shifted-down
	    // high bits.
	    hash = (hash << 3) ^ (hash >> 29) ^ item.codePointAt(i);
	}
	for (int i = 0; i < history.length; i++) {
	    if (history[i] == hash) return false;
	}
	base.add(item);
	// The slot follows the list size after adding: the first item goes to slot 1, the 200th to
	// slot 0, and the 201st overwrites slot 1.
	history[base.size() % history.length] = hash;
	return true;
    }

    public Object getItem(int index) {
	return null;
    }

    public int getCount() {
	return base.size();
    }

    public long getItemId(int index) {
	return index;
    }

    public View getView(int index, View view, ViewGroup parent) {
	// Builds views for every item not yet cached, in list order, so the cache index always equals
	// the item index.
	for (int i = cache.size(); i < base.size(); i++) {
	    // Each item gets its own view: a recycled view passed in is already cached for another item.
	    TextView r = new TextView(context);
	    // Must be set before Html.fromHtml runs, because fromHtml calls getDrawable during parsing
	    // and each placeholder takes its TextView from here.
	    currentView = r;
	    r.setMovementMethod(LinkMovementMethod.getInstance());
    	    r.setText(Html.fromHtml(base.get(i), this, null));
	    r.setPadding(10,10,10,10);
	    r.setClickable(true);
	    r.setBackgroundColor(Color.WHITE);
    	    cache.add(r);
	}
	// For example, with 5 items in reverse mode, index 0 shows item 4, the last one added.
	int i = isReverse ? (base.size() - index  - 1) : index;
	return cache.get(i);
    }

    public Drawable getDrawable(String source) {
	// Returns the placeholder at once; the task fills it in later on the main thread.
	FakeDrawable d = new FakeDrawable();
	d.parent = (TextView)currentView;
        new ImageGetterAsyncTask(d).execute(source);
        return d;
    }

    class ImageGetterAsyncTask extends AsyncTask<String, Void, Bitmap> {
        FakeDrawable proxy;

        public ImageGetterAsyncTask(FakeDrawable d) {
            proxy = d;
        }
    
        @Override
        protected Bitmap doInBackground(String... params) {
	    // The image source is treated as a path and prefixed with a fixed server address.
	    String real = "http://radio.example" + params[0];
	    Log.i("loader", real);
            return fetchDrawable(real);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
		// image could not be loaded
		if (bitmap == null)
		    return;
		Drawable drawable = new BitmapDrawable(bitmap);
	        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		proxy.drawable = drawable; 
                proxy.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Setting the same text again makes the TextView lay out anew, so the resized
                // placeholder shows.
                proxy.parent.setText(proxy.parent.getText());
        }

	public Bitmap fetchDrawable(String urlString) {
	    Bitmap bitmap = null;
	    try {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
	        InputStream in = new URL(urlString).openConnection().getInputStream();
	        bitmap = BitmapFactory.decodeStream(in, new Rect(),opts);
	        in.close();
	    } catch (Exception e) {
	        // On any error the bitmap stays null, and onPostExecute then leaves the placeholder
	        // empty.
	        Log.e("loader", "drawable null shit");
	    }
	    return bitmap;            
	}
    } 
}
