/*
 * Lists the paths of mounted storage and keeps a path-to-volume map that supplies display labels.
 * getStorageVolumes first tries collectStorageVolumes, which reads StorageManager and volume
 * objects through reflected methods. If that returns null, or the manager is avoided, it falls
 * back to the primary external storage. When the manager was tried, it also adds vfat, texfat and
 * tntfs mounts parsed from the output of the mount command. Each collection replaces the static
 * volumeCache, which getVolumeLabel checks before building a label from the last segment of a
 * path.
 */
package com.fenlerel.msdict.config;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageLocations
{
	static class StorageVolume
	{
		public String path;
		public String label;
		public boolean removable;
		public boolean primary;
	}
	
	/**
	 * Tried in this order; the first prefix found in a mount line marks where the path starts.
	 */
	static final String []mountPrefixes = {"/mnt/", "/Removable/", "/storage/"};
	
	private static String externalPath;
	/**
	 * Replaced as a whole by each collection and read by getVolumeLabel.
	 */
	private static Map<String, StorageVolume> volumeCache;

	private static ArrayList<String> collectStorageVolumes(Context context)
	{
		StorageManager manager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		// Returning null sends getStorageVolumes to its fallback.
		if (manager == null)
			return null;
		
		if (externalPath == null)
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		final Object []volumes = getVolumeList(manager);
		if (volumes == null)
			return null;
		
		ArrayList<String> drives = new ArrayList<String>();
		Map<String, StorageVolume> volumeMap = new HashMap<String, StorageVolume>(5 + volumes.length);
		StorageVolume volume;
		
		for (int i = 0; i < volumes.length; ++i)
		{
			Object obj = volumes[i];
			
			if (obj == null)
				continue;
			
			String path = getVolumePath(obj);
			
			String label = getVolumeDescription(context, obj);
			boolean mounted = isVolumeMounted(manager, path);
			
			// For an empty description, getVolumeLabel still sees the previous cache, so a path
			// from an earlier scan keeps its old label; otherwise the label comes from the path's
			// last segment.
			if ((label == null || label.length() == 0) && path != null && mounted)
				label = getVolumeLabel(path);
			
			if (path != null && label != null && mounted)
			{
				boolean removable = isRemovable(obj);
				
				volume = new StorageVolume();
				volume.label = label;
				volume.path = path;
				volume.removable = removable;
				// Primary only when the path equals the external storage directory exactly.
				volume.primary = path.equals(externalPath);
				
				drives.add(path);
				volumeMap.put(path, volume);
			}
		}
		
		// Replaced even when no volume qualified; the empty list returned is not null, so the
		// caller does not fall back.
		volumeCache = volumeMap;
		
		return drives;
	}

	private static Object[] getVolumeList(StorageManager manager)
	{
		Object []volumes = null;
		try
		{
			// Any reflection failure leaves volumes null, which makes the caller fall back.
			Method getVolumeList = manager.getClass().getMethod("getVolumeList", (Class [])null);
			volumes = (Object [])(getVolumeList.invoke(manager, (Object [])null));
		}
		catch (Throwable e)
		{
		}
		return volumes;
	}

	private static String getVolumeDescription(Context context, Object obj)
	{
		String descr = null;
		
		try
		{
			// First tries a string resource id from getDescriptionId, then the text from
			// getDescription. In that text a leading "@" names a framework resource, which is
			// looked up in the "android" package.
			Method methodGetDescrId = obj.getClass().getMethod("getDescriptionId", (Class [])null);
			int descrId = (Integer)methodGetDescrId.invoke(obj, (Object [])null);
			descr = context.getString(descrId);
		}
		catch (Throwable e)
		{
		}
		
		if (descr == null || descr.length() == 0)
		{
			try
			{
				Method methodGetDescrStr = obj.getClass().getMethod("getDescription", (Class [])null);
				descr = (String)methodGetDescrStr.invoke(obj, (Object [])null);
				
				if (descr.startsWith("@"))
				{
					int descrRes = context.getResources().getIdentifier(descr.substring(1), null, "android");
					if (descrRes != 0)
					{
						descr = context.getString(descrRes);
					}
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		return descr;
	}

	private static boolean isRemovable(Object obj)
	{
		// Stays true when isRemovable is missing or fails.
		boolean removable = true;
		
		try
		{
			Method methodIsRemovable = obj.getClass().getMethod("isRemovable", (Class [])null);
			removable = (Boolean)methodIsRemovable.invoke(obj, (Object [])null);
		}
		catch (Throwable e)
		{
		}
		
		return removable;
	}

	private static boolean isVolumeMounted(StorageManager manager, String path)
	{
		boolean result = false;
		
		try
		{
			Method methodGetState = manager.getClass().getMethod("getVolumeState", String.class);
			String state = (String)methodGetState.invoke(manager, path);
			// Read-only mounts count as mounted.
			result = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		}
		catch (Throwable e)
		{
		}
		
		return result;
	}

	private static String getVolumePath(Object obj)
	{
		String path = null;
		
		try
		{
			Method methodGetPath = obj.getClass().getMethod("getPath", (Class [])null);
			path = (String)methodGetPath.invoke(obj, (Object [])null);
		}
		catch (Throwable e)
		{
		}
		
		return path;
	}

	static synchronized public String getVolumeLabel(String path)
	{
		if (volumeCache != null)
		{
			StorageVolume volume = volumeCache.get(path);
			if (volume != null)
				return volume.label;
		}
		
		// Fallback label: last path segment with underscores turned into spaces, trimmed, first
		// letter upper-cased in English; "/storage/sd_card" becomes "Sd card".
		String name = path.substring(path.lastIndexOf('/') + 1);
		name = name.replace('_', ' ').trim();
		
		StringBuilder sb = new StringBuilder();
		sb.append(name.substring(0, 1).toUpperCase(Locale.ENGLISH));
		sb.append(name.substring(1));
		
		return sb.toString();
	}

	static synchronized public ArrayList<String> getStorageVolumes(Context context, boolean avoidManager)
	{
		ArrayList<String> drives;
		
		if (avoidManager == false)
		{
			drives = collectStorageVolumes(context);
			if (drives != null)
				return drives;
		}
		
		drives = new ArrayList<String>();
		HashMap<String, StorageVolume> volumeMap = new HashMap<String, StorageVolume>(1);
		
		// the primary external storage
		if (externalPath == null)
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		String state = Environment.getExternalStorageState();
		
		// The primary storage is added first, labelled with the app's external-storage string and
		// marked removable.
		if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			drives.add(externalPath);
			
			StorageVolume volume = new StorageVolume();
			volume.path = externalPath;
			volume.primary = true;
			volume.label = context.getText(R.string.external_storage).toString();
			volume.removable = true;
			
			volumeMap.put(externalPath, volume);
		}
		
		// The mount table is read only when the manager was tried and gave no list.
		if (avoidManager == false)
		{
			Process p = null;
			InputStream is = null;
			
			try
			{
				// stderr is merged into stdout, so error output is drained from the same stream.
				p = new ProcessBuilder().command("mount")
						.redirectErrorStream(true)
						.start();
				
				// The output is read to its end before waiting: mount blocks once it fills the pipe,
				// so waiting first would never return for a long mount table.
				is = p.getInputStream();
				StringBuilder sb = new StringBuilder();
				byte []buf = new byte[4096];
				
				int count;
				// Each byte becomes one char, so paths are read as single-byte text.
				do
				{
					count = is.read(buf);
					for (int i = 0; i < count; ++i)
					{
						sb.append((char)buf[i]);
					}
				} while (count != -1);
				
				// A non-zero exit code discards all of the output.
				int ret = p.waitFor();
				
				if (ret == 0)
				{
					// Each line is parsed, a last line without a newline too.
					for (String line : sb.toString().split("\n"))
					{
						parseMountLine(drives, volumeMap, line);
					}
				}
			}
			catch (Throwable e)
			{
				
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Throwable t)
					{
					}
				}
				
				// Runs on every path, including after an exception, so the child process is not
				// left running.
				closeProcess(p);
			}
		}
		
		volumeCache = volumeMap;
		
		return drives;
	}

	private static void closeProcess(Process p)
	{
		try
		{
			if (p != null)
			{
				try
				{
					// exitValue throws while the process is still running, and that case leads to
					// destroy.
					p.exitValue();
				}
				catch (IllegalThreadStateException t)
				{
					// the internal process might not be finished yet
					p.destroy();
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	private static void parseMountLine(ArrayList<String> drives, HashMap<String, StorageVolume> volumeMap, String line)
	{
		// Only these filesystem types count, and lines that mention asec or apk are skipped.
		if (line.contains(" vfat ") || line.contains(" texfat ") || line.contains(" tntfs "))
		{
			if (line.contains("asec") || line.contains("apk"))
				return;
			
			int start = -1;
			
			for (int i = 0; i < mountPrefixes.length; ++i)
			{
				start = line.indexOf(mountPrefixes[i]);
				if (start != -1)
					break;
			}
			
			if (start == -1)
				return;
			
			// The path runs up to the next space; "/dev/block/vold/179:1 /storage/sdcard1 vfat rw
			// 0 0" yields "/storage/sdcard1".
			int end = line.indexOf(' ', start);
			if (end != -1)
			{
				// found a path
				String path = line.substring(start, end);
				// skip the primary external storage
				if (!path.equals(externalPath))
				{
					drives.add(path);
					
					StorageVolume volume = new StorageVolume();
					volume.path = path;
					// volumeCache still holds the previous map at this point, so a label cached by
					// an earlier scan takes precedence.
					volume.label = getVolumeLabel(path);
					volume.removable = true;
					volume.primary = false;
					volumeMap.put(path, volume);
				}
			}
		}
	}
	
}
