package com.cyvetro.digiloom.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetro.digiloom.data.Groups;
import com.cyvetro.digiloom.data.Icons;
import com.cyvetro.digiloom.data.Lines;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.data.VideoJson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that read JSON from app assets into typed arrays or maps, and list files under
 * external storage.
 */
public class GSonUtils {
	
	/**
	 * The trailing slash lets callers append a file name directly: "Maze" gives "<external
	 * storage>/Maze/".
	 */
	public static String GetDirectory(String sFolder)
	{
		return Environment.getExternalStorageDirectory() + "/" + sFolder + "/";
	}
	
	public static List<String> LoadDirectory(Context context, String sFolder)
	{
		List<String> fileNames = new ArrayList<String>();
		// Creates the folder when missing, so the first listing reads an empty folder.
		File filePath = new File(GetDirectory(sFolder));
		if (!filePath.exists())
		{
			filePath.mkdir();
		}
		// list() gives null when the folder cannot be created or read; the listing is then empty.
		String[] files = filePath.list();
		if (files == null)
		{
			return fileNames;
		}
		for(String tmp:files) {
            fileNames.add(tmp);        
       }
		return fileNames;	   
	}
	
	/**
	 * The name is passed without extension because ".json" is appended: "maze" checks "maze.json",
	 * but "maze.json" would check "maze.json.json".
	 */
	public static boolean IsFileJSONExist(String sFolder, String sJSonFileNameWithoutExtension)
	{
		File filePath = new File(GetDirectory(sFolder) + sJSonFileNameWithoutExtension + ".json");			   
		return filePath.exists();
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String,String>> LoadEmojiAnimJSONFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		Map<String, Map<String,String>> emojiMapData = null;
		
        String json = null;
        InputStream is;
		try
		{
			is = activity.getAssets().open(sFilePathWithAssetsPrefix);
			// The buffer is sized from available() and decoded as UTF-8. If the asset cannot be
			// opened, json stays null and Gson returns null for a null string, so the caller gets
			// null.
			int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		 
		// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
		// This call has no try block, so unlike the other loaders, malformed JSON throws a
		// JsonSyntaxException to the caller instead of returning null.
		emojiMapData = gson.fromJson(json, collectionType);
		
	    return emojiMapData;
	}
	
	/**
	 * Expects a top-level JSON array of strings. Returns null when the asset is missing or the
	 * JSON does not parse.
	 */
	public static String[] LoadIdleListJSONFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		 String[] idleListData = null;
	     String json = null;
	     InputStream is;
			try
			{
				is = activity.getAssets().open(sFilePathWithAssetsPrefix);
				int size = is.available();
	            byte[] buffer = new byte[size];
	            is.read(buffer);
	            is.close();

	            json = new String(buffer, "UTF-8");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			 
			// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
			Gson gson = new Gson();
			Type collectionType = new TypeToken<String[]>(){}.getType();
			try
			{
				idleListData = gson.fromJson(json, collectionType);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
	    return idleListData;
	}
	
	/**
	 * Returns null when the asset is missing or does not parse as an array of Groups.
	 */
	public static Groups[] LoadGroupsJSONFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		Groups[] groups = null;
		
        String json = null;
        InputStream is;
		try
		{
			is = activity.getAssets().open(sFilePathWithAssetsPrefix);
			int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		 
		// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Groups[]>(){}.getType();
		try
		{
			groups = gson.fromJson(json, collectionType);
			if ( groups != null )
        	{		
        		// The log tag is empty and the message is the same in every loader, so it cannot
        		// tell which file was loaded.
        		Log.d("", "mazeData is not null");
        	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return groups;
	}
	
	/**
	 * Same read-then-parse steps as the Groups loader. Returns null on a missing asset or parse
	 * error.
	 */
	public static Themes[] LoadThemesJSONFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		Themes[] themes = null;
		
		String json = null;
		InputStream is;
		
		try
		{
			is = activity.getAssets().open(sFilePathWithAssetsPrefix);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			json = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
			
		// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Themes[]>(){}.getType();
		try
		{
			themes = gson.fromJson(json, collectionType);
			if ( themes != null )
	    	{		
	    		Log.d("", "mazeData is not null");
	    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return themes;
	}
	
	/**
	 * Same read-then-parse steps. Returns null on a missing asset or parse error.
	 */
	public static Icons[] LoadIconsJSONFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		Icons[] icons = null;
		
		String json = null;
		InputStream is;
		
		try
		{
			is = activity.getAssets().open(sFilePathWithAssetsPrefix);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			json = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
			
		// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Icons[]>(){}.getType();
		try
		{
			icons = gson.fromJson(json, collectionType);
			if ( icons != null )
	    	{		
	    		Log.d("", "mazeData is not null");
	    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return icons;
	}
	
	/**
	 * Same read-then-parse steps. Returns null on a missing asset or parse error.
	 */
	public static Lines[] LoadLinesJSONFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		Lines[] lines = null;
		
		String json = null;
		InputStream is;
		
		try
		{
			is = activity.getAssets().open(sFilePathWithAssetsPrefix);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			json = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
			
		// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Lines[]>(){}.getType();
		try
		{
			lines = gson.fromJson(json, collectionType);
			if ( lines != null )
	    	{		
	    		Log.d("", "mazeData is not null");
	    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return lines;
	}
	
	/**
	 * Returns null on a missing asset or parse error, and logs nothing on success.
	 */
	public static VideoJson[] loadVideoJsonFromAsset(Activity activity, String sFilePathWithAssetsPrefix)
	{
		VideoJson[] videoJson = null;
        String json = null;
        InputStream is;
		try
		{
			is = activity.getAssets().open(sFilePathWithAssetsPrefix);
			int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		 
		// Class 'type' is like definition of lang in Gson lib, in order to tell which lang to use to parse JSON data.
		Gson gson = new Gson();
		Type collectionType = new TypeToken<VideoJson[]>(){}.getType();
		try
		{
			videoJson = gson.fromJson(json, collectionType);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return videoJson;
	}
	
}
