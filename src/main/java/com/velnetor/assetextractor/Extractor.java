/*
 * Copies files and folders packed in the APK assets to the device file system and tells Unity
 * scripts the outcome through UnitySendMessage. _extract does the byte copy of one asset. extract
 * wraps it as a boolean call, _extractFolder recurses through folders, and extractToFolder copies
 * a list of paths while reporting fractional progress. The two async entry points each start a new
 * thread for a batch or folder job, so their callbacks reach Unity from that thread. Every public
 * path gets assets through UnityPlayer.currentActivity, which must be set.
 */
package com.velnetor.assetextractor;

import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 提取工具，提供用于从 assets 中提取资源文件的方法。
 */
public class Extractor
{
	// 从APK中提取出单个文件到指定的路径。
	static void _extract( AssetManager am, String file, File dstFile ) throws IOException {
		// 读取 APK中的文件 [ S ]
		InputStream is = am.open(file);
		// 读取 APK中的文件 [ E ]
		FileOutputStream fos = null;
		// The asset is opened before this block, so a path that cannot be opened throws before the
		// destination file is touched.
		try {
			// Deleting and recreating the file makes a copy replace old content instead of
			// appending; missing parent folders are created first.
			if (dstFile.exists()) {
				dstFile.delete();
			}
			File parentFile = dstFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			dstFile.createNewFile();
			// 写入到目标路径 [ S ]
			fos = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];
			int length = 0;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while(( length = is.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
		} finally {
			// Both streams are closed on the error path too.
			is.close();
			if (fos != null) {
				fos.close();
			}
		}
		// 写入到目标路径 [ E ]
	}
	// 从APK中提取出单个文件到指定的路径。
	public static boolean extract(String fileName, String outPath){
		boolean result = true;
		// Any exception, not only IOException, is caught and logged under the "Unity" tag, and
		// false is returned instead.
		try {
			AssetManager am = UnityPlayer.currentActivity.getAssets();
			_extract( am, fileName, new File(outPath) );
		} catch (Exception e) {
			Log.i("Unity", "ExtractAssets throw IOException: " + e.toString());
			result = false;
		}
		return result;
	}
	//将 assets 内指定的一个文件夹递归地提取到特定路径上去（分离出来）
	//返回 true 表示成功，false 表示失败。
	static boolean _extractFolder( AssetManager am, String folder, String outRootPath, String unityObj, String progressMethodName )
	{
		// am.open throws on a directory, so an IOException here leads to listing folder's entries
		// and extracting each one recursively. A path without entries is no folder: its copy failed.
		boolean result = true;
		try {
			// The destination mirrors the asset path under outRootPath, e.g. folder "data/x.bin"
			// with root "/sdcard/out" becomes "/sdcard/out/data/x.bin".
			_extract( am, folder, new File( outRootPath, folder ) );
		} catch (IOException e) {
			try {
				String[] files = am.list(folder);
				if (files.length == 0) {
					return false;
				}
				int count = 0;
				for ( String subFile : files ) {
					String szSubFilePath = new File(folder, subFile).getPath();
					// A failed child makes the whole result false; the other entries are still extracted.
					if (!_extractFolder( am, szSubFilePath, outRootPath, unityObj, progressMethodName )) {
						result = false;
					}
					count ++;
				}
				if (unityObj != null && progressMethodName != null) {
					// Sent once per folder after all entries, when count equals files.length, so a
					// folder of 3 entries reports "3,3".
					String progress = count + "," + files.length;
					UnityPlayer.UnitySendMessage(unityObj, progressMethodName, progress);
				}
			} catch (IOException e1) {
				// If the listing itself fails, the folder counts as failed and no progress is
				// sent.
				return false;
			}
		}
		return result;
	}
	//将 assets 内指定的一个或多个文件提取到特定路径上去。
	static void extractToFolder( String[] folders, String dstFolder, String unityObj, String onProgressMethod, String onSucceedMethod, String onFailedMethod ){
		// 收集失败的路径
		ArrayList<String> failedPath = new ArrayList<>();
		// 提取数据
		AssetManager am = UnityPlayer.currentActivity.getAssets();
		// Doubles keep the division fractional: with 3 paths the progress goes 0.333…, 0.666…,
		// 1.0, sent as the double's string form.
		double folderCount = folders.length;
		double folderIndex = 0;
		for (String folder: folders) {
			try {
				// Each path is copied by _extract only, without folder recursion, so any path it
				// cannot open is recorded as failed.
				_extract( am, folder, new File( dstFolder, folder ) );
			} catch (Exception e) {
				// Failures are caught per path, so one bad path does not stop the rest of the
				// batch.
				failedPath.add( folder );
			}
			folderIndex += 1;
			double progress = folderIndex/folderCount;
			Log.i("ExtractAssets", "progress: " + progress);
			if (unityObj != null && onProgressMethod != null ) {
				UnityPlayer.UnitySendMessage(unityObj, onProgressMethod, progress + "");
			}
		}
		// 如果失败了，提示那些文件提取失败
		if (failedPath.isEmpty()) {
			UnityPlayer.UnitySendMessage(unityObj, onSucceedMethod, "");
		} else {
			// Joins the failed paths with commas and no trailing comma, e.g. ["a", "b"] becomes
			// "a,b".
			StringBuffer failedList = new StringBuffer();
			for(int i = 0, count = failedPath.size(); i < count; ++i){
				if (i == count -1 ) {
					failedList.append(failedPath.get(i));
				} else {
					failedList.append(failedPath.get(i));
					failedList.append(",");
				}
			}
			UnityPlayer.UnitySendMessage(unityObj, onFailedMethod, new String(failedList));
		}
	}
	//
	// 从Assets中提取指定的一个或多个文件到特定路径上去。 ( 在另一个线程中运行 )
	//
	public static void extractToFolderAsync( final String[] folders, final String dstFolder, final String unityObj, final String onProgressMethod, final  String onSucceedMethod, final String onFailedMethod ){
		// A new thread is started per call, so the batch and its Unity messages run off the
		// calling thread.
		Thread thread = new Thread(new Runnable() { @Override public void run() {
			Extractor.extractToFolder( folders, dstFolder, unityObj, onProgressMethod, onSucceedMethod, onFailedMethod );
		}
		}); thread.start();
	}
	//
	// 从Assets中提取出 AssetBundle 中所有文件到指定目录中。 ( 在另一个线程中运行 )
	//
	public static void extractAllAssetBundle( final String srcFolder, final String dstFolder, final String unityObj, final  String onSucceedMethod, final String onFailedMethod, final String onProgressMethod )
	{
		// The parameter order differs from extractToFolderAsync: the progress method comes last
		// here. The final success or failure message is sent only when both the object and method
		// names are non-null.
		new Thread(new Runnable() {
			@Override
			public void run() { if (_extractFolder( UnityPlayer.currentActivity.getAssets(), srcFolder, dstFolder, unityObj, onProgressMethod ) )
			{
				if (unityObj != null && onSucceedMethod != null) {
					UnityPlayer.UnitySendMessage(unityObj, onSucceedMethod, "");
				}
			} else {
				if (unityObj != null && onFailedMethod != null) {
					UnityPlayer.UnitySendMessage(unityObj, onFailedMethod, "");
				}
			}
			}
		}).start();
	}
}
