/*
 * Shows a broadcast schedule. onCreate shows a loading text and starts a background thread that
 * fetches a JSON array from the radio server. The thread turns each row into an HTML-styled line
 * in the adapter and then posts listUpdater to the UI handler, which swaps in a ListView. The
 * handler and adapter are created in onCreate before the thread starts because the fetcher uses
 * both.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Schedule extends Activity 
{
	Thread digger;
	Handler handler;
	Context context;
	KookaAdapter adapter;
	boolean isEnabled;
	
	Runnable listUpdater=new Runnable()
	{
		public void run()
		{
			ListView ll=new ListView(context);
			ll.setAdapter(adapter);
			setContentView(ll);
		}
	};
	
	Runnable fetcher=new Runnable()
	{
		public void run()
		{
			boolean doUpdate=false;
			String kooka=Utils.makeGETRequest("http://radio.example/shed.js");
			
			try 
			{
				JSONArray json=new JSONArray(kooka);
				
				for (int q=0;q<json.length();q++)
				{
					JSONArray line=json.getJSONArray(q);
					
					// Each row holds start and end times in Unix seconds at indexes 0 and 1, a
					// label at 2 and a text at 3. Multiplying by a long 1000 keeps the millisecond
					// value from overflowing int, e.g. 90 seconds becomes 90000 ms.
					String r=line.getString(2)+": "+"<font color='#679993'>"+getFormattedString(new Date(line.getInt(0)*(long)1000))  +"</font> ... <font color='#679993'>"+getFormattedString(new Date(line.getInt(1)*(long)1000))  +"</font><br>"+ "<font color='#000000'>"+ line.getString(3) + "</font>";
					adapter.add(r);
					
					doUpdate=true;
				}
			}
			catch (JSONException e)
			{
				// A parse error still swaps in the list, showing whatever rows were added before
				// it. An empty array leaves the loading text in place.
				doUpdate=true;
			}
	
			if (doUpdate)
				handler.post(listUpdater);
		}
	};
	
	String getDoubleNum(int i)
	{
		// Pads to two digits: 7 gives 07, while 12 stays 12.
		return ((i<10)?"0":"")+i;
	}
	
	public String getFormattedString(Date d)
	{
		// Date counts years from 1900 and months from 0, hence the offsets. The output has the
		// form yyyy.MM.dd HH:mm:ss in local time.
		return (d.getYear()+1900)+"."+getDoubleNum(d.getMonth()+1)+"."+getDoubleNum(d.getDate())+" "+getDoubleNum(d.getHours())+":"+getDoubleNum(d.getMinutes())+":"+getDoubleNum(d.getSeconds());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		handler=new Handler();				
		context=this;
		
		TextView t=new TextView(this);
		t.setText("Загрузка...");
		setContentView(t);
		
		adapter=new KookaAdapter(context, null, null, false);
		
		new Thread(fetcher).start();
	}
}
