/*
 * Downloads images by url into a disk cache on a two-thread pool and decodes cached files into
 * bitmaps. The constructor and downloadNewImages keep in a shared list only the urls whose cache
 * file does not exist yet. The constructor starts nothing, so downloadImages must be called to
 * queue one PhotosLoader task per pending url. Each task reads the cache file, or else fetches the
 * url over HTTP into that file and decodes it. On success it removes the url from the shared list.
 */
package com.lorvavo.fonad.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private final FileCache fileCache;

	private final ExecutorService executorService;

	/**
	 * Pending urls. Copy-on-write lets worker tasks remove entries while another thread iterates
	 * the list.
	 */
	private List<String> imageUrlsToDownload = new CopyOnWriteArrayList<>();

	public ImageLoader(Context context, List<String> imageUrlsToDownload){
		fileCache = new FileCache(context);
		for(String url : imageUrlsToDownload){
			if(!isAlreadyDownloaded(url)){
				this.imageUrlsToDownload.add(url);
			}
		}
		executorService = Executors.newFixedThreadPool(2);
	}

	public void downloadNewImages(List<String> imageUrlsToDownload){
		// Clearing first drops urls still pending from an earlier batch, but tasks already queued
		// for them keep running.
		this.imageUrlsToDownload.clear();
		for(String url : imageUrlsToDownload){
			if(!isAlreadyDownloaded(url)){
				this.imageUrlsToDownload.add(url);
			}
		}
		downloadImages();
	}

	public void downloadImages(){
		Log.i("ImageDownLoader", "Downloading images with urls: " + imageUrlsToDownload.size());
		for(String imageUrl : imageUrlsToDownload){
			downloadImage(imageUrl);
		}
	}

	public void downloadImage(String url){
		executorService.execute(new PhotosLoader(url));
	}

	public Bitmap getFromFileCache(String url){
		return decodeFile(fileCache.getFile(url));
	}

	private boolean isAlreadyDownloaded(String url){
		File file = fileCache.getFile(url);
		// A present file counts as a finished download, because a failed write deletes its partial
		// file.
		if(file.isFile() && file.exists()){
			Log.i("ImageDownLoader", "Url already downloaded: " + url);
			return true;
		}
		return false;
	}

	private void markUrlAsDownloaded(String url){
		imageUrlsToDownload.remove(url);
	}

	private Bitmap getBitmap(String url){
		File file = fileCache.getFile(url);

		//from SD cache
		Bitmap b = decodeFile(file);
		if (b != null)
			return b;

		//from web
		Bitmap bitmap = null;
		Log.i("ImageDownLoader", "Downloading image from the web: " + url);
		int retry = 0;
		// Runs up to three attempts and stops early once a bitmap decodes. Three failures give
		// retry values 1, 2 and 3, and then null is returned. The ten-second sleep also follows a
		// successful attempt, holding one of the two pool threads that long.
		do {
			try {
				retry++;
				bitmap = getBitmap(url, file);
				Thread.sleep(10000);
			} catch (Exception e) {
				Log.e("ImageDownLoader", "An error occurred downloading bitmap: " + url + " Retries: " + retry, e);
			}
		} while(bitmap == null && retry < 3);
		return bitmap;
	}

	@Nullable
	private Bitmap getBitmap(String url, File file) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			// A read error ends copyStream with an exception; the catch below then closes and
			// deletes the partial file, so it is not taken for a download later.
			os = new FileOutputStream(file);
			copyStream(is, os);
			os.close();
			os = null;
			conn.disconnect();
			return decodeFile(file);
		} catch (Throwable ex) {
			Log.e("ImageDownLoader", "Error occurred downloading image: " + url, ex);
			if (conn != null) {
				conn.disconnect();
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ignored) {}
				file.delete();
			}
			// After an out-of-memory failure it requests a collection and returns null, so the
			// caller's retry loop may try again.
			if (ex instanceof OutOfMemoryError) {
				System.gc();
				Runtime.getRuntime().gc();
			}
			return null;
		}
	}

	//decodes image file at its full size
	private Bitmap decodeFile(File f){
		// A missing cache file throws FileNotFoundException, an IOException, so this returns null.
		// getBitmap reads that null as a cache miss.
		try {
			//decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(f);
			BitmapFactory.decodeStream(boundsStream,null,o);
			boundsStream.close();
			//decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// A sample size of 1 decodes every pixel, so the bitmap has the image's full
			// dimensions.
			o2.inSampleSize = 1;
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			return b;
		} catch (IOException e) {}
		return null;
	}

	//Task for the queue
	private class PhotosLoader implements Runnable {
		private final String url;

		PhotosLoader(String url){
			this.url = url;
		}

		@Override
		public void run() {
			try {
				Log.i("ImageDownLoader", "Downloading image: " + url);
				Bitmap bitmap = getBitmap(url);
				// A null result leaves the url in the pending list, so a later downloadImages call
				// queues it again.
				if (bitmap != null) {
					markUrlAsDownloaded(url);
				}
			} catch (Throwable th){
				Log.e("ImageDownLoader", "An error occurred in downloading image: " + url, th);
			}
		}
	}

	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size=1024;
		byte[] bytes=new byte[buffer_size];
		for(;;){
			  // Copies at most 1024 bytes per read until read returns -1 at end of stream.
			  int count=is.read(bytes, 0, buffer_size);
			  if(count==-1)
				  return;
			  os.write(bytes, 0, count);
		}
	}

}
