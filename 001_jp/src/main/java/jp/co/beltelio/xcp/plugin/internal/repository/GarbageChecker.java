/*
 * Persistent set of absolute paths recorded in a properties file, processing.properties by
 * default, under the root directory. The constructor reloads marks left by an earlier run.
 * doStorageAction marks an item, runs the action and unmarks it even when the action throws, so a
 * mark survives only if the process stops mid-action. clearGarbages deletes each marked path that
 * still exists and then unmarks it.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.IOUtil;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

public class GarbageChecker {

	private static final String DEFAULT_GARBAGE_NAME = "processing.properties";

	/**
	 * Absolute path mapped to itself; only the keys are used.
	 */
	private Map mark = new HashMap();
	private File data;

	public interface StorageAction{
		public abstract void run() throws Exception;
	}

	public static void doStorageAction(GarbageChecker manager, File item, StorageAction action) throws Exception {
		try{
			// The mark is written to disk before the action starts, so an interrupted action
			// leaves its item recorded for clearGarbages.
			manager.setMark(item);
			action.run();
		}finally{
			manager.clearMark(item);
		}
	}

	public GarbageChecker(final String rootDirectory) throws IOException{
		this(rootDirectory, DEFAULT_GARBAGE_NAME);
	}

	public GarbageChecker(String rootDirectory, String gcFileName) throws IOException{
		data = new File(rootDirectory, gcFileName);

		IOUtil.restoreProperties(rootDirectory, gcFileName, mark);
	}


	public File getFile(){
		return data;
	}

	public void setMark(File garbage) throws PluginEngineException{
		mark.put(garbage.getAbsolutePath(), garbage.getAbsolutePath());
		// Every change rewrites the whole file from the in-memory map.
		PropertyUtil.storeProperties(data, mark);
	}

	public void clearMark(File garbage) throws PluginEngineException{
		mark.remove(garbage.getAbsolutePath());
		PropertyUtil.storeProperties(data, mark);
	}

	public void clearGarbages(){

		// clearMarkがmarkを変更するため、キーの複製を走査する
		for(Iterator itt = new ArrayList(mark.keySet()).iterator();itt.hasNext();){

			String key = (String)itt.next();

			File target = new File(key);

			// Marks for paths that no longer exist are left in place.
			if(target.exists()){
				LoggerUtil.info("Delete garbage:"+target.getName());
				IOUtil.deleteDirectoryAndFiles(target);

				// 削除後、マークを解除する
				try {
					clearMark(target);
				} catch (PluginEngineException e) {
					LoggerUtil.warning(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
}
