/*
 * Runs one form-encoded HTTP POST on its own thread and reports the outcome to a callback once.
 * The constructor can arm a Timer that calls httpDoCancel(true) when the timeout expires. run()
 * holds a partial wake lock around runConnection(), which executes the POST and builds the result.
 * Completion, timeout and explicit cancel all go through doReturn, which stops the timer and uses
 * _didReturnOnce so that at most one result reaches the callback. The callback runs on whichever
 * thread reaches doReturn first: the request thread, the Timer thread or the caller of
 * httpDoCancel.
 */
package com.normetia.viewranger.android.utils.http;

import android.content.Context;
import android.os.PowerManager;

import com.normetia.util.VRDebug;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VRHttpPostRequest extends Thread
   {
   /**
    * Receives the outcome. error is true for a non-200 status, any caught exception or a timeout,
    * and response is then an empty string.
    */
   public static interface HttpPostResponse
      {
      void gotRespnse(boolean error, String response);
      }

   private HttpPostResponse    onResponse 	  = null;
   private String      	      url            = null;
   private List<NameValuePair> nameValuePairs = null;
   private Timer        		    connTimer   = null;
   private PowerManager			pm            = null;
	 private HttpPost               httpPost      = null;
   /**
    * Set by the first doReturn call, even when that call delivers nothing, so any later result is
    * dropped.
    */
   private	boolean					  _didReturnOnce = false;
   /**
    * Set by httpDoCancel so that run() does not deliver its own result after a cancel or timeout
    * has already settled the request.
    */
   private boolean canceled = false;

   private static class ResponseAndError
      {
      public boolean error = false;
      /**
       * Starts empty so that error results hand the callback "" rather than null.
       */
      public String response = "";
      }
   
    public VRHttpPostRequest(Context context,String _url,List<NameValuePair> _nameValuePairs,int _timeoutSec,HttpPostResponse _onResponse)
      {
      url = _url;
      nameValuePairs = _nameValuePairs;
      onResponse = _onResponse;
      pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      // The timer starts here, not in run(), so the timeout counts from construction. For example,
      // 30 schedules the cancel at 30000 ms. A value of 0 or less leaves connTimer null and arms
      // no timeout.
      if (_timeoutSec > 0)
         {
         try
            {
            connTimer = new Timer();
            connTimer.schedule(new TimerTask(){
               public void run() {
                  httpDoCancel(true);
               }},
               _timeoutSec * 1000);
            }
         catch(Exception e){};
         }
      }

    @Override
    public void run()
       {
       ResponseAndError res = null;
       PowerManager.WakeLock wl = null;
       try
		    {
			  if (pm != null)
         {
				 // A partial wake lock keeps the CPU running while the screen may be off, so the
				 // request can finish.
				 wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.viewranger.Http");
				 wl.acquire();
         }
		    }
		    catch (Exception e){}
		    try
          {
			    // If runConnection throws, res stays null. doReturn then marks the request as
			    // returned without calling the callback.
			    res = this.runConnection();
          }
          catch(Exception e){}
		    if (wl != null)
			    {
			    try
            {
				    wl.release();
            }
            catch(Exception e){}
			    }
       // A cancel has already called doReturn itself, with an error result or with null.
       if (!canceled)
          {
          doReturn(res);
          }
       }
    
    private ResponseAndError runConnection()
       {
       ResponseAndError res = new ResponseAndError();
    	  try
    	     {
    	     HttpClient httpclient = new DefaultHttpClient();
          // Kept in a field so that httpDoCancel can abort the request in progress from another
          // thread.
          httpPost = new HttpPost(new URI(url));
    	     httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

    	     HttpResponse response = httpclient.execute(httpPost);
	
    	     // Only status 200 counts as success. Any other code, including other 2xx codes,
    	     // reports an error with an empty body.
    	     if (response.getStatusLine().getStatusCode() == 200)
    		     {
    		     res.response = EntityUtils.toString(response.getEntity(),"UTF-8");
    		     res.error = false;
    		     }
    	     else
    		     {
             res.error = true;
    		     }
    	     }
    	  catch (ClientProtocolException er)
   		  {
   		  VRDebug.logException(er); 
         res.error = true;
   		  }
    	  catch (UnknownHostException er)
   		  {
   		  VRDebug.logException(er);
         res.error = true;
   		  }
    	  catch (IOException er)
   		  {
   		  VRDebug.logException(er);
         res.error = true;
   		  }
    	  catch (Exception ee)
   		  {
   		  VRDebug.logException(ee);
         res.error = true;
   		  }
       return res;
       }
    
    private void doReturn(ResponseAndError res)
       {
       try
          {
          // Stopping the timer first keeps a timeout from firing after a normal completion.
          if (connTimer != null)
             {
             connTimer.cancel();
             connTimer = null;
             }
          }
       catch(Exception e){}
       try
          {
  			  if (onResponse != null && !_didReturnOnce)
  				  {
  				  _didReturnOnce = true;
  				  // A null res uses up the single return without calling the callback, which lets
  				  // a silent cancel suppress any later response.
  				  if (res != null)
  					  {
  					  onResponse.gotRespnse(res.error, res.response);
  					  }
  				  }
          }
       catch (Exception ee){};
       }

    /* extremely abrupt method to make the request to cancel, converts cancel request to http error result*/
    public void httpDoCancel(boolean fireErrorResponse)
       {
       try{
          // The flag is set before aborting, so when execute fails on the aborted request, run()
          // sees canceled and skips its own doReturn.
          canceled = true;
          if (httpPost != null)
             {
             httpPost.abort();
             }
          }
       catch(Exception er){}
       try{
          this.interrupt();
          }
       catch(Exception er){}
       // With true, the callback gets an error result. With false, doReturn(null) makes sure no
       // callback is ever made.
       if (fireErrorResponse)
          {
          final ResponseAndError errorRes = new ResponseAndError();
          errorRes.error = true;
          doReturn(errorRes);
          }
       else
          {
          doReturn(null);
          }
       }
   }
