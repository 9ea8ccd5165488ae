/*
 * Issues one HTTP GET through the Apache HttpClient and can save a downloaded body to a file.
 * executeGet reads the URL, an optional timeout and optional cookies from a ConnectionProperties,
 * and returns an HTTPSupport whose statusCode, inputStream and cookiesList describe the outcome.
 * On a 200 response the caller reads inputStream, for instance with persistStream, then calls
 * closeStream. Every failure path closes the stream itself before returning.
 */
package com.lanretro.CommonObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HTTPSupport {

	/**
	 * This connect timeout in milliseconds is used when no timeout property is set; the socket
	 * timeout is then twice as long, 30000 ms.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 15 * 1000;
	
	public String url;
	/**
	 * -1 means no HTTP response was received; otherwise this holds the server's status code,
	 * including non-200 codes.
	 */
	public int statusCode = -1;
	public InputStream inputStream = null;
	/**
	 * All cookies in the client's store after the response arrives.
	 */
	public List<Cookie> cookiesList = null;
	
	public static HTTPSupport executeGet(ConnectionProperties argProperties) {		
		
		LogHandler.log("HTTPSupport.executeGet - begin: url="+ argProperties.getProperty(ConnectionProperties.MAIN_URL), 2);
		
		HTTPSupport response = new HTTPSupport();
		URISyntaxException syntaxError;
		DefaultHttpClient httpclient;
		HttpGet httpGet;
		int loop;
		try {
			response.url = (String) argProperties.getProperty(ConnectionProperties.MAIN_URL);		
			response.statusCode = -1;			
			
			HttpParams httpParameters = new BasicHttpParams();
			
			int intTimeOutCon = DEFAULT_CONNECTION_TIMEOUT;
			try {				 
				// The property must be a String of milliseconds. A non-numeric value or any other
				// type throws here and is logged, and the default is kept.
				String timeout = (String) argProperties.getProperty(ConnectionProperties.CONNECTION_TIMEOUT);
				if(timeout != null){
					intTimeOutCon = Integer.parseInt(timeout);
				}
				
			}catch(Throwable tr) {
				LogHandler.log("HTTPSupport.executeGet", 2, tr);			
			}					
			
			HttpConnectionParams.setConnectionTimeout(httpParameters, intTimeOutCon);
			// The socket timeout is double the connect timeout, so "5000" gives 5000 ms to connect
			// and 10000 ms between reads.
			int intTimeOutSocket = intTimeOutCon * 2;
			HttpConnectionParams.setSoTimeout(httpParameters, intTimeOutSocket);			
			
			SchemeRegistry schReg = new SchemeRegistry();
			
			// http and https are mapped to their default ports, 80 and 443, using the library's
			// default socket factories.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);
			
			httpclient = new DefaultHttpClient(conMgr, httpParameters);
			
			httpGet = new HttpGet();			
			
			// append a timestamp parameter to the requested URL
			int posIstrument = response.url.indexOf("?");
			if(posIstrument == -1){
				httpGet.setURI( new URI(response.url +"?ts="+System.currentTimeMillis()) );
			}else{
				httpGet.setURI( new URI(response.url +"&ts="+System.currentTimeMillis()) );
			}
						
			
			HttpContext localContext = new BasicHttpContext();
			
			if(argProperties.isCookiesAvailable())
			{
				CookieStore cookieStore = new BasicCookieStore();
				BasicClientCookie currentCookie;
				
				// Name and value are read for every cookie, while domain, path, secure flag and
				// version are set only when present. The casts expect String, String, Boolean and
				// Integer, as stored by setCoockiesValue.
				for(int i=0; i<argProperties.getCookieCount();i++){
					
					currentCookie = new BasicClientCookie((String)argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_NAME),(String)argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_VALUE));
					
					String currentDomain = (String)argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_DOMAIN);
					if(currentDomain!=null){
						currentCookie.setDomain(currentDomain);
					}
					
					String currentPath = (String) argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_PATH);
					if(currentPath!=null){
          				currentCookie.setPath(currentPath);
					}
					
					if(argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_SECURE)!=null){
	      				currentCookie.setSecure((Boolean)argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_SECURE));
					}
					
					if(argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_VERSION)!=null){
						currentCookie.setVersion((Integer)argProperties.getCoockiesProperty(i, ConnectionProperties.COOKIE_VERSION));
					}
	      			
					cookieStore.addCookie(currentCookie);	
				}
							
				// The client sends these cookies and adds any server cookies to the same store,
				// which cookiesList reads later.
				httpclient.setCookieStore(cookieStore);
				localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);				
			}
						
			loop = 0;
			
		}catch(URISyntaxException uriSyntaxError){
			
			syntaxError = uriSyntaxError;
			LogHandler.log("HTTPSupport.executeGet", 2, syntaxError);	
			// A setup failure returns with statusCode still -1, which callers read as no response.
			response.closeStream();
			return response;
			
		}catch(Throwable tr) {
			LogHandler.log("HTTPSupport.executeGet", 2, tr);
			response.closeStream();
			return response;
		}
		
		// statusCode leaves -1 as soon as a response arrives, and any exception returns at once,
		// so one request is made per call. The loop bound of three applies only while statusCode
		// stays -1.
		while(response.statusCode==-1 && loop<3){
				
			loop++;
			try {
				HttpResponse httpResponse = httpclient.execute(httpGet);					
				response.statusCode = httpResponse.getStatusLine().getStatusCode();
				response.cookiesList = httpclient.getCookieStore().getCookies();		        

				if(response.statusCode != 200){						
					LogHandler.log("HTTPSupport.executeGet - err:"+response.statusCode, 2, true);
					// A non-200 body is consumed so its connection is released. The method then
					// returns with the status code and no stream.
					if(httpResponse.getEntity() != null){
						httpResponse.getEntity().consumeContent();
					}
					response.closeStream();
					return response;
				}
				if(httpResponse != null){
					// This stream stays open over the connection; the caller owns it and must
					// close it through closeStream after reading.
					response.inputStream = httpResponse.getEntity().getContent();						
				}

			} catch (Exception e) {
				LogHandler.log("HTTPSupport.executeGet", 2, e);		
				response.closeStream();
				return response;
			}
		}
		
		LogHandler.log("HTTPSupport.executeGet - end: url="+ (String) argProperties.getProperty(ConnectionProperties.MAIN_URL), 2);
		
		return response;
	}
	
	/**
	 * Buffers the whole stream in memory, then writes it to folder[/sub]/name, replacing any
	 * existing file, and returns that path. It returns null for a null or empty stream without
	 * creating a file. On any error it closes and deletes a partly written file and returns null.
	 * argInputStream is read to the end but not closed here.
	 */
	public String persistStream(InputStream argInputStream,File argLocalFolder,String argLocalSubFolder,String argLocalFileName) {
		
		LogHandler.log("HTTPSupport.persistStream - begin: fName="+argLocalFileName, 2);
		
		FileOutputStream outStream = null;
		File partialFile = null;
		
		if(argInputStream != null){				
			
			try {
				
				ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[8 * 1024];	
								
				int totLen 		= 0, len 		= 0;
				
				while((len = argInputStream.read(buffer)) > -1) {
					tempOutputStream.write(buffer, 0, len);
					totLen 		+= len;
				}
				tempOutputStream.flush();
								
				if(totLen == 0) {					
					return null;
				}
				
				InputStream tempInputStream = new ByteArrayInputStream(tempOutputStream.toByteArray());
				tempOutputStream.close();
               
				String fullPath = argLocalFolder.getAbsolutePath();
				if(argLocalSubFolder != null){
					fullPath = fullPath + "/" + argLocalSubFolder;
					File lFolder = new File( fullPath );
					// mkdirs creates any missing parent folders too. If it fails, opening the file
					// below throws and the method returns null.
					if( !lFolder.exists() ){
						lFolder.mkdirs();
					}
				}			
				 
				String fName = fullPath+"/"+argLocalFileName;
										
				File outputFile = new File(fName);
				if (outputFile.exists()) { outputFile.delete(); }

				outStream = new FileOutputStream(outputFile);
				partialFile = outputFile;
				
				
				byte[] outputBuffer = new byte[8 * 1024];

				int outTotLen = 0, outLen = 0;

				while ((outLen = tempInputStream.read(outputBuffer)) > 0) {
					outStream.write(outputBuffer, 0, outLen);
					outTotLen += outLen;
				}
				outStream.flush();
				outStream.close();
				
				tempInputStream.close();
				
				outputFile.setLastModified(System.currentTimeMillis());
				 
				if (outTotLen == 0) {
					outputFile.delete();
				}
				
				return fName;				
				
			} catch (Throwable tr) {
				LogHandler.log("HTTPSupport.persistStream", 2, tr);
				if(outStream != null){
					try { outStream.close(); } catch (IOException ioe) {}
					partialFile.delete();
				}
				return null;				
			}						
		}
		
		LogHandler.log("HTTPSupport.persistStream - end", 2);
		
		return null;
	}
	
	/**
	 * Closes the body stream if one is open, nulls the field so repeated calls do nothing, then
	 * requests a garbage collection. An IOException from close is ignored.
	 */
	public void closeStream(){
		
		try{
			
			if(inputStream != null){
				inputStream.close();
				inputStream = null;
			}
			
			System.gc();
			Thread.yield();
			
		}catch(IOException ioe){}
	}
	
}
