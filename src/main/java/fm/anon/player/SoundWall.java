/*
 * Draws a live wallpaper made of square blocks. Each block is filled with a color from Decoder and
 * overlaid with one of 32 mask bitmaps, and the whole grid is redrawn on the main-thread handler
 * about every 83 ms while visible. onSurfaceChanged sets the block size to a tenth of the height
 * and makes the grid about ten screen widths wide. onOffsetsChanged turns the launcher scroll
 * offset into a pixel offset, and draw paints only the columns on screen. A separate decoder
 * runnable plays a fixed MP3 file through an AudioTrack until isPlay is cleared.
 */
package fm.anon.player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class SoundWall extends WallpaperService 
{
	  @Override
	  public Engine onCreateEngine()
	  {
	    return new WallEngine();
	  }
	  
	  private class WallEngine extends Engine 
	  {
			/**
			 * The block at grid index i uses mask i mod 32, so neighbouring blocks cycle through
			 * the set.
			 */
			int[] 			masksID=
							{
								 R.drawable.wallmask0, R.drawable.wallmask1, R.drawable.wallmask2, R.drawable.wallmask3,
								 R.drawable.wallmask4, R.drawable.wallmask5, R.drawable.wallmask6, R.drawable.wallmask7,
								 R.drawable.wallmask8, R.drawable.wallmask9, R.drawable.wallmask10, R.drawable.wallmask11,
								R.drawable.wallmask12,R.drawable.wallmask13,R.drawable.wallmask14,R.drawable.wallmask15,
								R.drawable.wallmask16,R.drawable.wallmask17,R.drawable.wallmask18,R.drawable.wallmask19,
								R.drawable.wallmask20,R.drawable.wallmask21,R.drawable.wallmask22,R.drawable.wallmask23,
								R.drawable.wallmask24,R.drawable.wallmask25,R.drawable.wallmask26,R.drawable.wallmask27,
								R.drawable.wallmask28,R.drawable.wallmask29,R.drawable.wallmask30,R.drawable.wallmask31
							};
			Bitmap[]		masks=null;
            /**
             * One color per block in row-major order, at index row*blockX+column. It is sized in
             * onSurfaceChanged and filled by Decoder.
             */
            int[]			lights;
            
            /**
             * ox is the horizontal scroll in pixels across the wide grid. oldOx starts at -1, so
             * the first offset always differs and triggers a redraw.
             */
            int  			ox=0,oy=0;
            int 			oldOx=-1;
            
	        int 			screenWidth;    	
	        int 			screenHeight;    	
	        int 			blockSize=0;    
	        /**
	         * Set while the decoder loop runs. Clearing it, as a hide does, ends the loop after
	         * the current buffer.
	         */
	        boolean			isPlay;
	        
	        int				blockX=0,blockY=0;
	        	        
	        Runnable	 decoder=new Runnable()
	        {
	        	public void run()
	        	{
	        		int ret=0;
	        		
	        		if (!isPlay)
	        		{
	        			try
	        			{
	        				isPlay=true;
	        				// getMinBufferSize returns a byte count, but here it sizes a short
	        				// array, so buff has room for twice that many bytes of PCM.
	        				int buffSize=AudioTrack.getMinBufferSize(44100,AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
	        				short[] buff=new short[buffSize];
	        				int total=0;
	        				
	        				AudioTrack track=new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
	        				
			        		track.play();
	        				Decoder.initFile("/mnt/sdcard/test.mp3");
	        				Decoder.setVolume(512);
	        				
	        				while (isPlay) 
	        				{
	        					ret=Decoder.fillBuffer(buff, buffSize);
			        			total+=ret;
			        			
	        					// With no data, or at the end of the file, the loop waits a second
	        					// and polls again rather than ending.
	        					if (ret<=0)
	        					{
	        						try {Thread.sleep(1000);}
	        						catch (Exception e) {}
	        					}
	        					else
	        					{
	        						track.write(buff, 0, ret);
	        						track.flush();
	        						Thread.yield();
	        					}
	        				} 
	        					        				
	        			}
	        			catch (Exception e)
	        			{
	        				Log.w("DECODER","catch "+e.toString());
	        			}
	        		}
	        	}
	        }; 
			  
	          private final Handler handler = new Handler();
	          private final Runnable drawRunner = new Runnable() 
	          {
	            @Override
	            public void run() 
	            {
	              draw();
	            }
	          };
	          			  
	          public WallEngine() 
	          {
	          }

	          @Override
	          public void onVisibilityChanged(boolean visible) 
	          {
	        		  if (visible)
	        		  {
	  	        		  if (masks==null)
	  	        		  {
	  	        			  BitmapFactory.Options optionsBitmap=new BitmapFactory.Options();
	  	        			  // inScaled false keeps the decoded bitmaps at their raw pixel size
	  	        			  // before they are scaled to blockSize.
	  	        			  optionsBitmap.inScaled=false;	
	  	        			  
	  	        			  Resources res=getResources();
	  	        			  
	  	        			  masks=new Bitmap[masksID.length];
	  	        					  
	  	        			  for (int q=0;q<masks.length;q++) 
	  	        			  {
	  	        				  masks[q]=BitmapFactory.decodeResource(res,masksID[q],optionsBitmap);
	  	        				  // Needs blockSize set by onSurfaceChanged, since scaling to 0
	  	        				  // throws. Masks are built once; onSurfaceChanged scales them
	  	        				  // again to a new block size.
	  	        				  masks[q]=Bitmap.createScaledBitmap(masks[q], blockSize, blockSize, true);
	  	        			  }
	  	        		  }

	        			  // Reseeds the lights for the full grid when the wallpaper is shown. On
	        			  // hide, a zero-size grid is passed instead and the drawing loop is
	        			  // removed.
	        			  Decoder.initLights(lights, blockX, blockY);
	        			  
			              handler.post(drawRunner);
			          }
			          else 
			          {
			              Decoder.initLights(lights, 0, 0);
			        	  isPlay=false;
			              handler.removeCallbacks(drawRunner);
			          }
	          }

	          @Override
	          public void onSurfaceDestroyed(SurfaceHolder holder) {
	            super.onSurfaceDestroyed(holder);
	            handler.removeCallbacks(drawRunner);
	          }

	          @Override
	          public void onSurfaceChanged(SurfaceHolder holder,int format,int width,int height) 
	          {
                  screenWidth=width;
                  screenHeight=height;

            	  // For a 1080x1920 surface: blockSize is 192, blockX is 10800/192 = 56 and blockY
            	  // is 10, so lights holds 560 entries.
            	  blockSize=height/10;
            	  blockX=(width*10)/blockSize;
            	  blockY=height/blockSize;
            	  
            	  lights=new int[blockX*blockY];
            	  Decoder.initLights(lights, blockX, blockY);
            	  if (masks!=null)
            		  for (int q=0;q<masks.length;q++)
            			  masks[q]=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),masksID[q]), blockSize, blockSize, true);

	            super.onSurfaceChanged(holder, format, width, height);
	          }

	          public void onGenericMotionEvent(MotionEvent event) 
	          {
	        	  onTouchEvent(event);
	          }
	          
	          @Override
	          public void onTouchEvent(MotionEvent event) 
	          {
	            super.onTouchEvent(event);
	          }

	          @Override
	          public void onOffsetsChanged(float xOffset,float yOffset,float hStep,float vStep,int xPixels,int yPixels) 
	          {
  	        	  // xOffset runs from 0 to 1 across the launcher pages, so ox runs from 0 up to
  	        	  // the grid width minus the screen width. With the numbers above, the last page
  	        	  // gives 56*192-1080 = 9672 pixels.
  	        	  ox=Math.abs(Math.round((blockX*blockSize-screenWidth) *xOffset));
            	  oy=0;

                  if (oldOx!=ox)
                  {
                	  oldOx=ox;
                	  // Removing first keeps a single pending draw, so fast scrolling does not
                	  // stack up parallel redraw loops.
                	  handler.removeCallbacks(drawRunner);
                	  handler.post(drawRunner);
                  }
	          }

	          private void draw() 
	          {
	              final SurfaceHolder holder=getSurfaceHolder();
	              Canvas canvas=null; 	        		       		
	              
	              try
	              {
	            	  canvas=holder.lockCanvas();
	            	  
		            	  if (canvas!=null)
		            	  {		 
		            		  Decoder.getLights(lights, blockX, blockY);
		            		  
		            		  // first and last visible block columns
		            		  int os=ox/blockSize;
		            		  
		            		  // The +1 covers a partly visible column at the right edge when ox is
		            		  // not a multiple of blockSize. For example, ox 300 with blockSize
		            		  // 192 gives os 1 and oe 1+5+1 = 7, which is then clamped to blockX.
		            		  int oe=os+screenWidth/blockSize+1;
		            		  
		            		  if (oe>blockX) oe=blockX;
		            		  
		            		  for (int w=0;w<blockY;w++)
		            			  for (int q=os;q<oe;q++) 	            				 
		            			  {
		            				  // qx goes negative for a column partly scrolled off the left
		            				  // edge, e.g. 192-300 = -108. The clip keeps both the color
		            				  // and the mask inside that block.
		            				  int qx=blockSize*q-ox;
		            				  int wy=blockSize*w; 
		            				  
		            				  canvas.save();
		            				  canvas.clipRect(qx, wy, qx+blockSize, wy+blockSize);
		            				  
		            				  canvas.drawColor(lights[w*blockX+q]);
		            				  canvas.drawBitmap(masks[(w*blockX+q)%masks.length],qx,wy,null);
		            				  
		            				  canvas.restore();
		            			  }	            		  
		            	  }
	              }              
	              finally
	              {
	                  if (canvas!=null) 
	                      holder.unlockCanvasAndPost(canvas);
	              }

	              // Schedules the next frame whether or not a canvas was obtained, giving about 12
	              // frames per second. Only hiding the wallpaper or destroying the surface removes
	              // it.
	              handler.postDelayed(drawRunner,83);		              
	        	  Thread.yield();
	          }
          
	          private void drawSound()
	          {
	          }

	  }
}
