/*
 * Fetches data over HTTP with HttpURLConnection, either as whole responses in text, as raw
 * streams, or as files written to storage through FileUtils. The url field is shared state. The
 * constructors and setUrl set it for getStream, getStreamGB2312 and their getContent wrappers,
 * while download and getInputStreamFromURL replace it with their own argument. The stream methods
 * throw on failure; download, downFile and getInputStreamFromURL log errors and return null or -1
 * instead.
 */
package com.zalravio.http;

import android.util.Log;

import com.zalravio.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The class of getting data from Network.
 */
public class HttpDownload {
	private static final String TAG = HttpDownload.class.getSimpleName();
	
	/**
	 * Null until set; the stream methods then return null and the content methods return an empty
	 * string.
	 */
	private URL url;

    public HttpDownload()
    {}
    
    public HttpDownload(String uri) throws MalformedURLException {
        setUrl(uri);
    }
    public HttpDownload(URL uri) {
    	
        setUrl(uri);
    }
    
    /**
     * Set the HTTP URL.
     *
     * @param uri The string of HTTP URL
     * @throws MalformedURLException
     */
    public void setUrl(String uri) throws MalformedURLException {
        this.url = new URL(uri);
    }
    /**
     * Set the HTTP URL.
     *
     * @param uri The URL of HTTP
     */
    public void setUrl(URL uri) {
        this.url = uri;
    }

    /**
     * Get a stream from the HTTP server.
     * 
     * @return InputStreamReader, or null if no URL is set
     * @throws IOException
     * @throws HttpDownloadException
     */
    public InputStreamReader getStream() throws IOException, HttpDownloadException {
    	
        if (null == url)
            return null;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            // Only a 50-second connect timeout is set. Failures up to connect are rethrown as
            // HttpDownloadException with the cause's message, while errors from getInputStream
            // propagate as IOException.
            conn.setConnectTimeout(50000);
            conn.connect();
        } catch (Exception e) {
            throw new HttpDownloadException(e.getMessage());
        }

        // Decoded with the platform default charset.
        return new InputStreamReader(conn.getInputStream());
    }

    public InputStreamReader getStreamGB2312() throws IOException, HttpDownloadException {
    	
        if (null == url)
            return null;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(50000);
            conn.connect();
        } catch (Exception e) {
            throw new HttpDownloadException(e.getMessage());
        }

        // Same as getStream except that the body is decoded as GB2312.
        return new InputStreamReader(conn.getInputStream(),"GB2312");
    }
    
    public String getContent() throws IOException, HttpDownloadException {
        InputStreamReader is = getStream();
        BufferedReader bf = null;
        
        if (null == is) {
            return "";
        }
        String s = "";
		try {
			bf = new BufferedReader(is);			
			String line = "";
			while ((line = bf.readLine()) != null) {
				// Every line, including the last, gets a trailing newline, so lines a and b come
				// back as "a\nb\n".
				s += line + "\n";
			}
		} finally {
			// Closing the BufferedReader also closes the reader it wraps.
			bf.close();
		}
		return s;
    }
    public String getContentgb2312() throws IOException, HttpDownloadException {
        InputStreamReader is = getStreamGB2312();
        BufferedReader bf = null;
        
        if (null == is) {
            return "";
        }
        String s = "";
		try {
			bf = new BufferedReader(is);			
			String line = "";
			while ((line = bf.readLine()) != null) {
				s += line + "\n";
			}
		} finally {
			bf.close();
		}
		return s;
    }

    public  String download(String url1)
	{
		StringBuffer content = new StringBuffer();
		BufferedReader reader=null;
		try
		{
			url = new URL(url1);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null){
				// Unlike getContent, lines are joined with no separator; any exception makes the
				// method return null.
				content.append(line);
		    }
		}
		catch (Exception e){
			Log.e(TAG, e.getMessage());
			return null;
		}
		finally
		{
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());	
			}
		}
		return content.toString();
	}
    
	/**
	 * Write the file at the URL to the SD card.
	 * @return 1 if the file already exists, 0 on success, -1 on failure
	 */
	public int downFile(String urlPath, String path, String fileName) {
		InputStream inputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();
			// An existing file returns 1 at once, with no network access.
			if (fileUtils.isFileExist(path + fileName)) {
				return 1;
			} else {
				inputStream = getInputStreamFromURL(urlPath);
				// A null result from write2SDFromInput is reported as -1.
				if (fileUtils.write2SDFromInput(path, fileName, inputStream) == null) {
					return -1;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return -1;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}		
		}
		return 0;
	}

	/**
	 * Logs the error and returns null when the URL is malformed or the connection fails; the
	 * caller closes the stream it gets back.
	 */
	public InputStream getInputStreamFromURL(String urlStr) {
		InputStream inputStream = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return inputStream;
	}
}
