package com.lorvavo.fonad.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lorvavo.fonad.util.Utility;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores downloaded images as files under an "images" subdirectory, each named by a key derived
 * from its url.
 */
public class FileCache {
    private static final String DISK_CACHE_SUBDIR = "images";
    private File cacheDir;

    public FileCache(Context context){
        //Find the dir to save cached images
        try{
            cacheDir = getDiskCacheDir(context,DISK_CACHE_SUBDIR);
            if(!cacheDir.exists())
                cacheDir.mkdirs();
        }catch(Exception e){
            // A failure here is only logged and the constructor still returns.
            Log.e("FileCache", "An error occurred in initializing disk cache", e);
        }
    }

    private File getDiskCacheDir(Context context, String uniqueName) {

        // Use the external cache dir if media is mounted and storage is built-in,
        // otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                        !Utility.isExternalStorageRemovable() ? Utility.getExternalCacheDir(context).getPath() :
                        context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public File getFile(String url){
	    //Images are identified by a key derived from the url
	    String key = String.valueOf(Utility.getUniqueKeyFromUrl(url));
	    // The file may not exist yet; callers either check for it or write to it.
	    return new File(cacheDir, key);

    }

    public void clear(Set<String> urlsToExclude){
        File[] files=cacheDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        if(files==null)
            return;
        // Files are named by the key of their url, so the urls to keep are compared as keys.
        Set<String> keysToExclude = new HashSet<>();
        for(String url:urlsToExclude)
            keysToExclude.add(getFile(url).getName());
        for(File f:files){
            if(!keysToExclude.contains(f.getName())) {
                f.delete();
            }
        }
    }
}
