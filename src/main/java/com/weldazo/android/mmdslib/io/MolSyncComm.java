/*
 * Sends a JSON request to host + "/REST/" + command on an AsyncTask background thread and reports
 * the outcome to a Responder on the main thread. execute starts the task, doInBackground runs
 * performRequest, and onPostExecute calls molsyncResponse with the "result" object or
 * molsyncFailed with the exception. Because it uses AsyncTask, execute must be called from the
 * main thread. The server's reply must be a JSON object holding a "result" object; anything else
 * is reported as a failure.
 */
package com.weldazo.android.mmdslib.io;

import android.os.AsyncTask;

import com.weldazo.android.mmdslib.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MolSyncComm	
{	private final boolean DEBUG = false;
	private final boolean LOCAL = false;

	/**
	 * The limit applies separately to connecting and to reading, converted to milliseconds (60
	 * becomes 60000).
	 */
	private static final int TIMEOUT = 60;	// Seconds
	/**
	 * Copied from DEFAULT_HOST when the instance is created, so later changes to DEFAULT_HOST
	 * leave existing instances unchanged.
	 */
	private String host;
	/** Host that new instances talk to; a run or a test may point it elsewhere. */
	public static String DEFAULT_HOST = "http://datasync.example/SyncService";
	
	public static interface Responder
	{ public void molsyncFailed(MolSyncComm src,Exception ex);
	  public void molsyncResponse(MolSyncComm src,JSONObject result);
	}
	
	public MolSyncComm()
	{ host = DEFAULT_HOST;
	}
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	
    public void execute(final String command,final JSONObject request,final Responder resp)
    {
    	// Slot 0 holds the result and slot 1 the exception. An array is used because the anonymous
    	// task cannot assign the method's captured locals, and it passes the value from the
    	// background thread to onPostExecute.
    	final Object[] passOrFail = new Object[2];
    	// Inside the anonymous task, "this" would mean the AsyncTask, so the outer instance is
    	// captured here for the callbacks.
    	final MolSyncComm comm = this;
    	new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... args) {
            	// Call server
            	try { passOrFail[0] = performRequest(command,request); }
            	catch(Exception ex) { passOrFail[1] = ex; }
            	return(null);
            }
            @Override
            protected void onPostExecute(Void result) {
            	// performRequest either returns a non-null object or throws, so exactly one slot
            	// is filled.
            	if(passOrFail[0] != null)
            	{ resp.molsyncResponse(comm,(JSONObject)passOrFail[0]);
            	} else
            	{ resp.molsyncFailed(comm,(Exception) passOrFail[1]);
            	}
            }
        }.execute();
    }
    
    
	private JSONObject performRequest(String command,JSONObject request) throws IOException
	{
		String url = host + "/REST/" + command;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		// Send POST output
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type","application/json");
		
        conn.setConnectTimeout(TIMEOUT*1000);
		conn.setReadTimeout(TIMEOUT*1000);
		conn.connect();
	    BufferedWriter send = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),"UTF-8"));
	    send.append(request.toString());
	    send.flush();
	    send.close();
	    
	    // All bytes are collected before decoding, so a multi-byte UTF-8 character is never split
	    // across reads. A read timeout is rethrown as an IOException whose cause is the timeout.
	    BufferedInputStream istr = new BufferedInputStream(conn.getInputStream());
	    ByteArrayOutputStream buff = new ByteArrayOutputStream();
	    while(true)
	    { int b;
	      try { b = istr.read(); }
	      catch(SocketTimeoutException ex) { throw new IOException(ex); }
	      if(b < 0) break;
	      buff.write(b);
	    }
	    istr.close();
	    String rawdata = new String(buff.toByteArray(),"UTF-8");
	    // An empty body is reported as a failure rather than passed to the JSON parser.
	    if(rawdata.length() == 0) throw new IOException("Empty response from server.");
	    try
	    { JSONObject output = new JSONObject(new JSONTokener(rawdata));
	      JSONObject result = output.optJSONObject("result");
	      // Without a "result" object, the "error" and "errorDetail" objects are logged. The
	      // exception message is the error object's JSON text, or "Unknown error" when that object
	      // is absent.
	      if(result == null)
	      { JSONObject error = output.optJSONObject("error");
	        JSONObject detail = output.optJSONObject("errorDetail");
            Util.writeln("Connection error: " + (error == null ? "?" : error.toString()) + " detail: " + (detail == null ? "?" : detail.toString())); 
	        throw new IOException(error == null ? "Unknown error": error.toString());
	      }
	      return(result);
	    }
		catch(JSONException ex) { throw new IOException("Unable to parse response from server."); }
	 }
}
