package com.cydanix.android.func;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件功能 路径相对于外部存储根目录
 */
public class FuncFile {

	/**
	 * 获取文件，并建好它的上级目录
	 */
	public static File getFile(String path) {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	public static String getFileAbsolutePathString(String path) {
		return getFile(path).getAbsolutePath();
	}

	/**
	 * 删除目录下的全部内容，保留目录本身
	 */
	public static void deleteAllFiles(File folder) {
		for (File f : folder.listFiles()) {
			if (f.isDirectory())
				deleteAllFiles(f);
			f.delete();
		}
	}

	public static void copyFile(File from, File to) {
		try {
			InputStream is = new FileInputStream(from);
			OutputStream os = new FileOutputStream(to);
			byte[] data = new byte[8192];
			int count;
			while ((count = is.read(data)) != -1)
				os.write(data, 0, count);
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 移动文件
	 */
	public static void ReNamefile(String from, String to) {
		new File(from).renameTo(new File(to));
	}
}
