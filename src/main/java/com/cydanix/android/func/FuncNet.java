/*
 * Reports the current network type and downloads URLs to local files. getNetworkType checks Wi-Fi
 * first, then mobile data. downloadFileWithProgress streams a file into a folder on the caller's
 * thread, reporting each chunk to a listener, and first checks that the target path stays inside
 * that folder. downloadFile does a similar copy on a new thread and then messages a Handler. Both
 * skip the network when the target file already exists; downloadFile also fetches again when the
 * existing file is empty.
 */
package com.cydanix.android.func;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 网络功能 判断网络状态和下载文件
 *
 */
public class FuncNet {
	/**
	 * 获取当前网络状态
	 */
	public final static int TYPE_WIFI = 1;
	public final static int TYPE_MOBILE = 2;
	public final static int TYPE_NONE = 3;
	
	/**
	 * A connected or connecting Wi-Fi link wins even when mobile data is also up; mobile is
	 * null-checked for devices that have no mobile network.
	 */
	public static int getNetworkType(Context mContext) {
		ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (!wifi.isConnectedOrConnecting()) {
			if (mobile == null || !mobile.isConnectedOrConnecting()) {
				return TYPE_NONE;	
			}else {
				return TYPE_MOBILE;
			}
		}
		return TYPE_WIFI;
	}
	
	/**
	 * 获取文件大小
	 */
	public static long getFileSize(String urlString) throws IOException {
		URL url = new URL(urlString);
		URLConnection con = url.openConnection();
		// URLConnection gives -1 when the server sends no content length.
		return con.getContentLength();
	}
	
	/**
	 * Receives the byte count of each chunk, not a running total or a percentage, so the caller
	 * must add the values up.
	 */
	public static interface OnProgressListener 
	{
		void onProgress(int progress);
	}
	
	/**
	 * 根据url下载文件，到指定文件夹
	 */
	public static void downloadFileWithProgress(String urlString, File catalogFile, OnProgressListener listener) 
			throws IOException {
		Func.run_flow("FunNet downloadFileWithProgress  start rul:"+urlString);
		int BUFFER_SIZE = 1024;   
		// The local name is taken from the URL and placed under catalogFile.
		File file = new File(catalogFile,  FuncStr.getUrlFileName(urlString));
		// Rejects names such as "../x" that resolve outside catalogFile, and throws before any
		// network access.
		if (!isInsideFolder(catalogFile, file)) {
			throw new IOException("Invalid download file name: " + file.getPath());
		}
		// An existing file is never fetched again, whatever its size.
		if (!file.exists()) {
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			con.connect();
			
			Func.log("Download file: "+file.getAbsolutePath());
			
			InputStream is = new BufferedInputStream(url.openStream());
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] data = new byte[BUFFER_SIZE];    
			    int count = 0;    
			    // Each read yields at most 1024 bytes, and it is reported to the listener before
			    // it is written.
			    while ((count = is.read(data)) != -1)      
			    {        
			        listener.onProgress(count);
			        os.write(data, 0, count);    
			    }    
			    os.flush(); 
			} catch (IOException e) {
				// The partial file is deleted because the existence check above would otherwise
				// treat a cut-off download as finished on the next call.
				file.delete();
				throw e;
			} finally {
			    // Runs on success and on failure, so both streams are released either way.
			    os.close();    
			    is.close();
			}
		} else {
			// A file already on disk is reported as one progress call carrying its full length.
			listener.onProgress((int) file.length());
		}
	}
	
	/**
	 * Decides by canonical paths, so "." and ".." parts and symbolic links are resolved before
	 * comparing.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// A null folder falls back to the canonical current working directory.
		String base = (folder != null ? folder : new File("")).getCanonicalPath();
		// The trailing separator stops prefix matches on a sibling folder, e.g. base "/data/a/"
		// does not match "/data/ab/x".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Returns at once. The copy runs on a new thread, and the Handler gets an empty Message after
	 * every attempt, whether it succeeded or failed, so the receiver must check the file itself.
	 */
	public static void downloadFile(final URL url, final String filePathString, final Handler callBackHandler){
		Thread downloadFileThread = new Thread(){
			@Override
			public void run() {
				Message message = Message.obtain();
				File file = new File(filePathString);
				// length() is 0 for a missing file too, so both cases lead to a download.
				int fileSize = (int) file.length();
				Func.run_flow("FuncNet downloadFile run:"+url.toString() + " fileSize:"+fileSize + file.getAbsolutePath());
				// An empty file left on disk is fetched again.
				if (!file.exists() || fileSize == 0) {
					InputStream is = null;
					OutputStream os = null;
					try {
						URLConnection con = url.openConnection();
						Func.run_flow("FuncNet downloadFile url open ");
						con.connect();
						Func.run_flow("FuncNet downloadFile url connect");
						is = new BufferedInputStream(url.openStream());
						os = new FileOutputStream(file);
						
						byte[] data = new byte[1024];
					    int count = 0;    
					    while ((count = is.read(data)) != -1)      
					    {   
							Func.run_flow("FuncNet downloadFile read count:"+count);
					        os.write(data, 0, count);    
					    }
					    os.flush(); 
					    os.close();    
					    is.close();
					    Func.run_flow("FuncNet downloadFile close is FileIsExists "+file.exists()+ "filesize:"+file.length());
					} catch (Exception e) {
						Func.run_flow("FuncNet downloadFile run Exception");
						e.printStackTrace();
						try {
							if (os != null) os.close();
							if (is != null) is.close();
						} catch (IOException e1) {
						}
						// Any failure closes the streams and deletes the partial file before the
						// callback is sent.
						file.delete();
					}
				}
				// sendMessage queues the Message on the Handler's own thread rather than running
				// it on this worker thread.
				if (callBackHandler != null) {
					callBackHandler.sendMessage(message);
				}
				super.run();
			}
		};
		downloadFileThread.start();
	}
}
