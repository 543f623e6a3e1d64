/*
 * Uploads one file from the sent-card folder to Qiniu's upload endpoint as a hand-built
 * multipart/form-data POST with key, token and file fields. It blocks the caller, reports chunk
 * sizes and then the HTTP status through the listener, and parses the reply body as JSON.
 */
package com.cydanix.android.sdk;

import android.os.Build;
import android.os.Environment;

import com.cydanix.android.func.Func;
import com.cydanix.android.storage.Card;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件 https://up-z0.qiniup.com
 * 
 */
public class Qiniu {
	
	public interface OnProgressListener {
		void onProgress(int value);
		void onStatus(int value);
	}
	
	/**
	 * @param token    上传凭证
	 * @param key      上传存储文件名
	 * @param fileName 上传文件名
	 */
	public static JSONObject postFile(String token, String key, String fileName, OnProgressListener listener) throws IOException {
		// The path depends on the static Card.id, which must be set first. A missing file is only
		// logged here; opening it later throws FileNotFoundException out of the method.
		File file = new File(Environment.getExternalStorageDirectory()+"/Cydanix/mailbox/sended/"+Card.id + "/" + fileName);
		if (!file.exists()) {
			Func.log("文件不存在");
		}else {
			Func.log(file.getAbsolutePath());
		}
		HttpURLConnection httpURLConnection = null;
		DataOutputStream dataOutputStream = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "formboundary7d2a";
		int maxBufferSize = 1024;
		String result = "";
		try {
			URL url = new URL("https://up-z0.qiniup.com");
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// Chunked streaming sends the body in 1024-byte pieces instead of buffering it all to
			// learn its length.
			httpURLConnection.setChunkedStreamingMode(1024);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// On SDK levels above 13 this replaces the Keep-Alive value set just above.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
				httpURLConnection.setRequestProperty("Connection", "close");
			}
			dataOutputStream = new DataOutputStream(
					httpURLConnection.getOutputStream());
			// Each part is "--" plus the boundary, a header line, a blank line and then the value,
			// e.g. "--formboundary7d2a\r\n".
			dataOutputStream.writeBytes(twoHyphens + boundary + end);
			dataOutputStream
					.writeBytes("Content-Disposition: form-data; name=\"key\""
							+ end + end);
			dataOutputStream.writeBytes(key + end);
			dataOutputStream.writeBytes(twoHyphens + boundary + end);
			dataOutputStream
					.writeBytes("Content-Disposition: form-data; name=\"token\""
							+ end + end);
			dataOutputStream.writeBytes(token + end);
			dataOutputStream.writeBytes(twoHyphens + boundary + end);
			// The raw file bytes follow straight after this header's blank line.
			dataOutputStream
					.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
							+ fileName + "\"" + end + end);
			// 取得文件的FileInputStream
			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				// 设置每次写入的大小
				int byteAvailable = fileInputStream.available();
				// The chunk size is the smaller of available() and 1024, e.g. 2500 bytes give
				// chunks of 1024, 1024 and 452; the loop stops once a read returns 0 or less.
				int bufferSize = Math.min(byteAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				// 从文件读取数据到缓冲区
				int byteRead = fileInputStream.read(buffer, 0, bufferSize);
				// 将资源写入DataOutputStream中
				while (byteRead > 0) {
					
					dataOutputStream.write(buffer, 0, bufferSize);
					// Per-chunk byte counts, not totals; the listener must add them up.
					listener.onProgress(byteRead);
					
					byteAvailable = fileInputStream.available();
					bufferSize = Math.min(byteAvailable, maxBufferSize);
					byteRead = fileInputStream.read(buffer, 0, bufferSize);
				}
			} finally {
				fileInputStream.close();
			}
			// The closing delimiter is the boundary with "--" on both sides, preceded by a CRLF
			// that ends the file part.
			dataOutputStream.writeBytes(end + twoHyphens + boundary
					+ twoHyphens + end);
			dataOutputStream.close();
			
			// 读取http返回码
			int statusCode;
			// A first IOException is printed and the status is asked for once more; a second
			// failure leaves the method.
			try {
				 statusCode = httpURLConnection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
				statusCode = httpURLConnection.getResponseCode();
			}
			
			// The status reaches the listener before the body is read.
			listener.onStatus(statusCode);
			Func.log("ResponseCode: " + statusCode);
			Func.log("ResponseMessage: "
					+ httpURLConnection.getResponseMessage());
			Func.log(httpURLConnection.getHeaderField("X-log"));
			Func.log(httpURLConnection.getHeaderField("X-Reqid"));
			Func.log(httpURLConnection.getHeaderField("X-Whom"));
			// 读取返回数据
			InputStream inputStream = httpURLConnection.getInputStream();

			// HttpURLConnection throws from getInputStream for error statuses, so a 4xx or 5xx
			// reply leaves as an IOException.
			StringBuilder stringBuilder = new StringBuilder();

			int ch;
			// Each byte becomes one char.
			while ((ch = inputStream.read()) != -1) {
				stringBuilder.append((char) ch);
			}
			result = stringBuilder.toString();
			inputStream.close();
			httpURLConnection.disconnect();
			Func.log("Upload Result: " + result);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		JSONObject resultJson;
		try {
			// A body that is empty or not JSON, including the empty result after a
			// MalformedURLException, gives an empty JSONObject.
			resultJson = new JSONObject(result);
		} catch (JSONException e) {
			resultJson = new JSONObject();
			e.printStackTrace();
		}
		return resultJson;
	}
	
}
