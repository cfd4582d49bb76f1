/*
 * Shows an APK that another app hands over, lets the user confirm it, then passes it to the system
 * installer. onCreate copies the intent's content URI into the cache directory as cache.apk. It
 * then reads the archive's package name and requested permissions and lists them above a confirm
 * button. Pressing the button sends the same URI to the install-package action and waits for a
 * result, which is only shown as a toast. apkUri is set in onCreate and read in onClick, so a
 * click relies on onCreate having run first.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Installer extends Activity implements View.OnClickListener
{
	String log="out:\n";
	public long copy(InputStream from, OutputStream to)
		    throws IOException
	{
		// Chunks of 4096 bytes; a 10000-byte stream is written as 4096, 4096 and 1808 bytes, and
		// 10000 is returned.
		byte[] buf = new byte[0x1000]; // 4K
		long total = 0;
		while (true) {
			int r = from.read(buf);
				 // read returns -1 only at end of stream, so the loop ends there and no partial
				 // count is lost.
				 if (r == -1) {
					 break;
				 }
				to.write(buf, 0, r);
				total += r;
		}
		return total;
	}

	public String copyToCache(Context context,
			Uri uri, 
			String fname)
	{
		// The name is fixed, so each call overwrites the previous copy.
		File outfile=new File(context.getCacheDir(), fname);
		log+="outfile:"+outfile.getAbsolutePath()+"\n";
		String rc=null;
		// The output file is opened before the input stream, so a URI that fails to open still
		// leaves an empty or truncated cache.apk; both streams are closed on every path.
		try (FileOutputStream os=new FileOutputStream(outfile);
			InputStream is=context.getContentResolver().openInputStream(uri))
		{
			copy(is, os);
			// Set only after the whole stream is copied, so a returned path always points at a
			// complete copy.
			rc=outfile.getPath();
		} catch (IOException e) {
			// The cause goes to the caller, which shows it.
			throw new RuntimeException(e);
		}
		return rc;
	}
	
	Uri apkUri=null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data may be null here, which the concatenation prints as "null".
		Toast.makeText(this, "result "+requestCode+" res "+resultCode+" i "+data, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
		intent.setData(apkUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The installer reports its outcome only when asked to, which is why
		// startActivityForResult is used below.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		try
		{
			Toast.makeText(this, "installing"+intent, Toast.LENGTH_SHORT).show();
			startActivityForResult(intent, 123);
		}
		catch (Exception e)
		{
			// Launch failures, such as no activity handling the action, end up here as a toast
			// instead of crashing.
			Toast.makeText(this, "Error"+e, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String msg="Пакет запрашивает следующие права:\n";
		String packagename="unknown";
		try
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			PackageInfo pi;
			 apkUri = getIntent().getData();
			 String filename=copyToCache(getApplicationContext(), apkUri, "cache.apk");
			 // getPackageArchiveInfo returns null for a file it cannot parse; the next line then
			 // throws and the catch appends the exception to the message.
			 pi = pm.getPackageArchiveInfo(filename, PackageManager.GET_PERMISSIONS);
			 
			 String[] perm=pi.requestedPermissions;
			 
			 // Assigned before the permission loop, so the heading shows the real name even if a
			 // later step fails.
			 packagename=pi.packageName;
			 msg="Пакет запрашивает следующие права:\n";
			 // A package that requests no permissions has none listed.
			 if (perm!=null)
			 for (int i=0;i<perm.length; i++)
			 {
				 msg+=perm[i]+"\n";
			 }
		}
		catch (Exception e)
		{
			// Errors are appended under the heading rather than aborting, so the button still
			// appears.
			msg+=e;
		}
		TextView h=new TextView(this);
		h.setTypeface(null, Typeface.BOLD);
		h.setText("Инсталлируем пакет "+packagename);
		h.setTextColor(Color.RED);
		TextView view=new TextView(this);
		view.setText(msg);
		
		Button b=new Button(this);
		b.setText("Понимаю что за хуйня тут происходит и хочу установить приложение");
		b.setOnClickListener(this);
	    ScrollView scroll = new ScrollView(this);
	    LinearLayout ll = new LinearLayout(this);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    scroll.addView(ll);
		ll.addView(h);
	    ll.addView(view);
	    ll.addView(b);
	    super.setContentView(scroll);
	}
}
