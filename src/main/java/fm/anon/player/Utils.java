/*
 * Holds static helpers for the UI and for networking: copying text to the clipboard with a
 * confirming toast, short toasts, a share chooser, a view intent for audio, and blocking HTTP GET
 * and POST calls through Apache HttpClient. The request methods catch every Throwable and return
 * an error text in place of the response body, so callers such as Support always get a string to
 * display. Because these calls block until the response arrives, Support runs them on a worker
 * thread.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Utils {		
	public static void text2clip(String text, Context context){		
	  
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(text);
		
		// The copied text is repeated in a long toast so the user sees exactly what went to the
		// clipboard.
		Toast toast = Toast.makeText(context, "Скопировано в буфер: " + text, Toast.LENGTH_LONG);
		// Anchors the toast at the bottom centre, with no offset.
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();	
	}	
	
	public static void toast(String text, Context context){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void doShare(String text, Activity activity) {
	
	    Intent share = new Intent(Intent.ACTION_SEND);
	    
	    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    share.setType("text/plain");
	    share.putExtra(Intent.EXTRA_TEXT, text);
	    // createChooser makes the system show an app picker each time instead of using a default
	    // app.
	    activity.startActivity(Intent.createChooser(share, "Передать к"));
		
	}
	
	public static void openFile(String filePath, String mime, Activity activity ){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File("/sdcard/test.mp3" )),"audio/*");
		activity.startActivity(intent);
	}
	
	public static String makePOSTRequest(String url, String postData) {
		String responseText;

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost   httpPost    = new HttpPost(url);
			
			// The body is sent as UTF-8 with a form-urlencoded content type, which matches the
			// output of Support.formData.
			httpPost.setEntity(new StringEntity(postData, HTTP.UTF_8));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			HttpResponse response = httpClient.execute(httpPost);
			// Without a charset argument, EntityUtils uses the charset the response declares and
			// falls back to ISO-8859-1; the GET method below always decodes as UTF-8.
			responseText = EntityUtils.toString(response.getEntity());
			
		}catch(Throwable e){
			// Connection and read failures become this text, which the caller then shows like a
			// normal reply.
			responseText = "Can't send data: "+e.toString();
		}
		
		return responseText;
		
	}
	
	public static String makeGETRequest(String url) {
	
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String responseText = null;
		
		try {
			HttpGet    httpGet = new HttpGet(url);
			HttpResponse 		response = httpClient.execute(httpGet);
			responseText = EntityUtils.toString(response.getEntity(), "utf8");
			
		}catch(Throwable e){
			// getMessage can be null, which gives "error: null".
			responseText = "error: "+e.getMessage();
		}
		
		return responseText;
	}
	
	
	
}
