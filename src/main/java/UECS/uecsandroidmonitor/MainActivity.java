/*
 * Listens for UDP datagrams on port 16520, parses each one as an XML CCM message, and draws the
 * latest readings as two gauges and three text rows. onResume opens the socket, loads the filter
 * and scale preferences, and installs a DrawSurfaceView. When that view's surface is created, a
 * Timer thread calls receive() and then redraws, over and over. receive() leaves its results in
 * the fields type and atai, which the timer task copies into one of five reading fields. onPause
 * cancels the timer and closes the socket, and the next onResume builds a new view whose readings
 * start out null.
 */
package UECS.uecsandroidmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends Activity {
	
	/**
	 * One pull parser is reused for every datagram; setInput resets it for each new string, and
	 * only the timer thread uses it.
	 */
	XmlPullParser parser = Xml.newPullParser();	
	String CCM;
	boolean allrecv;
	
	MenuItem setteimenu;
	/**
	 * Last parsed attribute values. A packet that lacks one of these attributes leaves the earlier
	 * packet's value, which the filter then compares.
	 */
	int room;
	int region;
	int order;
	int priority;
	String type;
	DatagramSocket socket;
	DatagramPacket packet;
	
	int ataihantei = 0; //取り出した値が対象となる値かどうかの判断データ　0だったら対象外
	boolean filterpass;
	Float atai;
	ConnectivityManager cm;
	SharedPreferences sp;
	/**
	 * Timer period in milliseconds. Each run first blocks in receive() for up to the 5000 ms
	 * socket timeout, so redraws follow arriving datagrams or timeouts.
	 */
	final int INTERVAL_PERIOD = 100;
	Timer timer = null;
	
	/**
	 * Preference strings read in onResume. The room, region and order strings are parsed with
	 * Integer.parseInt on every TEXT event, and setteiscale picks the canvas zoom.
	 */
	String setteiroom;
	String setteiregion;
	String setteiorder;
	String setteiscale;
	

	 @Override
	 public void onResume() {
		 	 
		 super.onResume();
		 Log.e("udp","onResume!!!");
		 cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo info = cm.getActiveNetworkInfo();
		 // Only a warning is shown; the socket is still opened and the view still installed when
		 // there is no active network.
		 if(info == null){
			 Toast toast = Toast.makeText(this, "ネットワークに接続されていません\n", Toast.LENGTH_LONG);
			 toast.setGravity(Gravity.CENTER, 0, 0);
			 toast.show();
		 }
		 try{
			 byte buf[] = new byte[256];
	    // If opening the socket throws, the exception is only logged, socket keeps its earlier
	    // value, and receive() then fails inside its own catch.
	    socket = new DatagramSocket(16520);  
	    // The timeout ends a run after 5 s of silence, so the view still redraws while nothing
	    // arrives.
	    socket.setSoTimeout(5000);
	    // One 256-byte buffer is reused for every receive; a longer datagram is truncated, and
	    // only getLength() bytes are decoded.
	    packet =  new DatagramPacket(buf, buf.length);
		Log.e("udp","socketopen!!!");
		 }catch(Exception e){
		Log.e("udp","socketerror!!!" + e);}
		 
		 // Defaults on first launch: receive everything, room, region and order 1, and scale
		 // "1.0", which matches none of the zoom cases.
		 allrecv = sp.getBoolean("allrecvcheck_key",true);
		 setteiroom = sp.getString("roomtext_key", "1");
		 setteiregion = sp.getString("regiontext_key", "1");
		 setteiorder = sp.getString("ordertext_key","1");
		 setteiscale = sp.getString("scalelist_key","1.0");
		 
		 Log.e("uecs","allrecv:" + allrecv);
		 Log.e("uecs","room:" + setteiroom);
		 Log.e("uecs","region:" + setteiregion);
		 Log.e("uecs","order:" + setteiorder);
		 Log.e("uecs","scale:" + setteiscale);

		 // Replaces the layout set in onCreate; the timer only starts once this view's surface
		 // exists.
		 setContentView(new DrawSurfaceView(this));

	 
	 }

	@Override
	public void onPause(){
		super.onPause();	
		Log.e("udp","onPause!!!");
	    // timer stays null until a surface has been created, and socket stays null if no onResume
	    // opened one.
	    if(timer != null){
	        timer.cancel();	    
		}
	    if(socket != null){
	        socket.close();
		}
		Log.e("udp","socket::" + socket);
	}
	
	/**
	 * Blocks for one datagram and walks its XML events. Start-tag attributes update the fields,
	 * and a text node yields atai when a type attribute was seen and the filter passes. A parse or
	 * number error, or the socket timeout, stops that packet in the catch, leaving the fields as
	 * they stood at that point.
	 */
	public void receive(){
		try {
			socket.receive(packet);
			CCM = new String(packet.getData(), 0, packet.getLength(), "UTF-8");  
			Log.e("udp","CCM:" + CCM);   
			Log.e("udp","IPアドレス:" + packet.getAddress());
			parser.setInput(new StringReader(CCM));
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
		          case XmlPullParser.START_TAG:
		            Log.e("udp", "startTAG:" + parser.getName());
		            for (int i = 0, count = parser.getAttributeCount(); i < count; ++i) { //parser.getAttributeCount()で要素に持っている属性数が取れる          
		                String name = parser.getAttributeName(i); //parser.getAttributeName(i)で属性名が取れる
		                String value = parser.getAttributeValue(i); //parser.getAttributeValue(i)で属性値が取れる
		                Log.e("udp", "name:" + name);
		                Log.e("udp", "value:" + value);		                
		                if(name.equals("type")){
		                	type = value; 
		                	ataihantei = 1;
		                }
		                if(name.equals("room")){	            
		                	// A non-numeric room, region, order or priority makes parseInt throw,
		                	// which drops the rest of the packet.
		                	room = Integer.parseInt(value);

		                }
		                if(name.equals("region")){		                		
		                	region = Integer.parseInt(value);
		                }
		                
		                if(name.equals("order")){		 			                		
		                	order = Integer.parseInt(value);
		                }
		                if(name.equals("priority")){
		                	priority = Integer.parseInt(value);
		                }
		               
		               }
		        Log.e("udp","room:" + room + "region:" + region + "order:" + order);
		            break;
		          case XmlPullParser.TEXT: 
		        	  // && binds tighter than ||, so this passes when allrecv is set or when room,
		        	  // region and order all match. For example, settings 1/1/1 accept room=1
		        	  // region=1 order=1 but drop room=2 region=1 order=1.
		        	  if(allrecv == true || room == Integer.parseInt(setteiroom) && region == Integer.parseInt(setteiregion) && order == Integer.parseInt(setteiorder)){
		        		  filterpass = true;
		        	  }else{
		        		  filterpass = false;
		        		  // Clearing type means the timer task stores nothing for a packet the filter
		        		  // drops, so the set room's readings stay.
		        		  type = null;
		        	  }
		        	  if(ataihantei == 1 && filterpass == true){  			                
	    				// Text that is not a number, including text that is only whitespace, makes
	    				// parseFloat throw, leaving atai unchanged.
	    				atai = Float.parseFloat(parser.getText());
	    				Log.e("udp","atai:" + atai);
			            Log.e("udp", "text:" + parser.getText());  
	    				// Reset so that later text nodes in the same packet are not taken as
	    				// values until another type attribute appears.
	    				ataihantei = 0;
		        	  }
		            break;
		        } 
	            eventType = parser.next();
			}
			} catch (Exception e) {			
				Log.e("udp","receive/parseerror!!!" + e);
	            Log.e("udp","timeout" + e);				
			}
	}

    @Override    
    protected void onCreate(Bundle savedInstanceState) {    	            
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_main);
        // sp must be set here, because onResume reads from it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);                
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Item id 0 is what onOptionsItemSelected matches to open the settei activity.
        setteimenu = menu.add(Menu.NONE, 0, Menu.NONE, "設定");    
        return true;    
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    Intent intent;
    	switch(item.getItemId()){
    		case 0:
    		intent = new Intent(this,settei.class);
    		startActivity(intent);
    		break;
    		
    		}
    	return false;
    	
    }
    
    
     /**
      * Reads the activity's fields directly. Each reading field stays null until a matching CCM
      * arrives and is drawn as "--" while null.
      */
     class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    	 

    	 int vlen;
    	 Float temp = null;
    	 Float humid = null;
    	 Float housa = null;
    	 Float CO2 = null;
    	 Float ppf = null;
    	 Paint paint = null;
    	 Paint paint2 = null;
    	 
    	public DrawSurfaceView(Context context) {
    		super(context);
    		getHolder().addCallback(this);
    		paint = new Paint();
    		paint.setAntiAlias(true);
    		paint.setTextSize(30);
    		// The stroke width of 18 sets how thick the gauge bars are, since drawLine uses this
    		// paint.
    		paint.setStrokeWidth(18);
    		paint2 = new Paint();
    		paint2.setAntiAlias(true);
    		paint2.setTextSize(24);

    	}
    	@Override
    	public void surfaceChanged(SurfaceHolder holder, int format, int width,
    			int height) {

    	}

    	 	 
    	@Override
    	public void surfaceCreated(SurfaceHolder holder) {
    		// A new Timer is made for each surface creation; onPause is where it is cancelled.
    		timer = new Timer();
    		timer.scheduleAtFixedRate(new TimerTask(){
    			@Override
    			public void run(){
    	            
    	            // Runs on the timer thread, so the blocking receive does not hold up the UI
    	            // thread.
    	            receive();
    	            // type is null until the first CCM and after one the filter drops
    	            if(type != null){
    	   			// Each reading accepts two type names, with and without the .mIC suffix, and
    	   			// both update the same field; an unrecognised type changes nothing.
    	   			if(type.equals("InAirTemp.mIC")){
    				temp = atai;}
    				if(type.equals("InAirRIHumid.mIC")){
    				humid = atai;}
    				if(type.equals("InAirSatDef.mIC")){
    				housa = atai;}
    				if(type.equals("InPPF.mIC")){
    				ppf = atai;}	 
    				if(type.equals("CO2Conc.mIC")){
    				CO2 = atai;}  
    				if(type.equals("InAirTemp")){
    				temp = atai;}
    				if(type.equals("InAirHumid")){
    				humid = atai;}
    				if(type.equals("InAirSatDef")){
    				housa = atai;}
    				if(type.equals("InPPF")){
    				ppf = atai;}	 
    				if(type.equals("InAirCO2")){
    				CO2 = atai;}
    	            }
    				

    			// lockCanvas returns null when the surface is unavailable, and this run then skips
    			// drawing.
    			Canvas canvas = getHolder().lockCanvas();
    			if (canvas == null) {
    				return;
    			}
    		    Log.e("uecs","scale:" + setteiscale);
    			// Scale calls compose, so this identity scale plus at most one matching case sets
    			// the zoom; "1.0" or any other string leaves it at 1x. All coordinates below are
    			// before scaling.
    			canvas.scale(1, 1);  
    		    if(setteiscale.equals("1.5")){
    		    canvas.scale(1.5f, 1.5f);
    		    }
    		    if(setteiscale.equals("2.0")){
    		    canvas.scale(2, 2);
    		    }
    		    if(setteiscale.equals("2.5")){
    		    canvas.scale(2.5f, 2.5f);	
    		    }
    		    if(setteiscale.equals("3.0")){
    		    canvas.scale(3, 3);	
    		    }
    		    if(setteiscale.equals("3.5")){
    		    canvas.scale(3.5f, 3.5f);	
    		    }    			    		
    	    	if (canvas != null) {
//    			矩形の背景色作成
    			canvas.drawColor(Color.BLACK);	   
                paint.setColor(Color.WHITE);
//    			飽差□作成
        			canvas.drawText("飽差", 0, 370, paint);
        			canvas.drawLine(60, 290, 60, 55, paint);
        			canvas.drawLine(235, 290, 235, 55, paint);
        			canvas.drawText("光量子束", 0, 410, paint);
        			canvas.drawText("CO2濃度", 0, 450, paint);
//    			数字の位置決め
    			if(temp!=null){
    			canvas.drawText(Float.toString(temp), 25, 340, paint);}else{ 
    				canvas.drawText("--", 25, 340, paint);}
    			if(humid!=null){
      			canvas.drawText(Float.toString(humid), 200, 340, paint);}else{ 
    				canvas.drawText("--", 200, 340, paint);}
    			if(housa!=null){
          			vlen = Float.toString(housa).length();
          			// Right-aligns the value by counting 17 px per character: "12.5" has length 4,
          			// so x = 240 - 68 = 172, and the text ends near the unit at x 250.
          			canvas.drawText(Float.toString(housa), (240-vlen*17), 370, paint);}else{
        				canvas.drawText("--", 125, 370, paint);} 	
    			if(ppf!=null){
         			vlen = Float.toString(ppf).length();
         			canvas.drawText(Float.toString(ppf), (240-vlen*17), 410, paint);}else{
        		 		canvas.drawText("--", 125, 410, paint);	}
    			if(CO2!=null){			
          			vlen = Float.toString(CO2).length();
          			canvas.drawText(Float.toString(CO2), (240-vlen*17), 450, paint);}else{
         				canvas.drawText("--", 135, 450, paint);}
//    			円1
    			paint.setColor(Color.RED);
    			canvas.drawText("室内温度", 10, 30, paint);
    			canvas.drawCircle(60, 290, 24, paint);
    			if(temp!=null){
    			// The bar rises 4 px per degree from y 255, so 25.0 ends at y 155; the ticks below
    			// are 40 px per 10 degrees.
    			canvas.drawLine(60, 290, 60, (255 - (4 * temp)), paint);}   
//    			円2
    			paint.setColor(Color.BLUE);
    			canvas.drawText("相対湿度", 180, 30, paint);
    			canvas.drawCircle(235, 290, 24, paint);
    			if(humid!=null){
    			// The bar rises 2 px per percent, so 50.0 ends at y 155, in line with ticks 40 px
    			// apart per 20 percent.
    			canvas.drawLine(235, 290, 235, (255 - (2 * humid)), paint);}
//    			単位作成
    			paint2.setColor(Color.WHITE);
    			canvas.drawText("℃", 100, 340, paint2);
    			canvas.drawText("%", 275, 340, paint2);
    			canvas.drawText("g/kg'", 250, 370, paint2);
    			canvas.drawText("μmol", 250, 410, paint2);
    			canvas.drawText("ppm", 250, 450, paint2);
//                温度グラフ用メモリ作成
    			canvas.drawText("----0", 60, 260, paint2);
    			canvas.drawText("---10", 60, 220, paint2);
    			canvas.drawText("---20", 60, 180, paint2);
    			canvas.drawText("---30", 60, 140, paint2);
    			canvas.drawText("---40", 60, 100, paint2);
    			canvas.drawText("---50", 60, 60, paint2);
//                湿度グラフ用メモリ作成
    			canvas.drawText("----0", 235, 260, paint2);
    			canvas.drawText("---20", 235, 220, paint2);
    			canvas.drawText("---40", 235, 180, paint2);
    			canvas.drawText("---60", 235, 140, paint2);
    			canvas.drawText("---80", 235, 100, paint2);
    			canvas.drawText("--100", 235, 60, paint2);    
//    			データがない場合の表示

    				 if(temp == null && humid == null && housa == null &&  ppf == null && CO2 == null){
    					 canvas.drawColor(Color.BLACK);
     	                 paint.setColor(Color.WHITE);
    					 canvas.drawText("該当するCCMを",10,30,paint);
    					 canvas.drawText("受信しません。",10,60,paint);   					
    				}   			
    			// Posts the canvas locked above; a run posts a frame only when lockCanvas
    			// succeeded.
    			getHolder().unlockCanvasAndPost(canvas);
    			}
    			}
    			},0,INTERVAL_PERIOD);
    		}

    	@Override
    	public void surfaceDestroyed(SurfaceHolder holder) {

    	}

    }
}
