/*
 * Keeps the user's bookmarked pattern files as a map from file name to a "true" or "false" string,
 * stored through Settings under USER_PATTERN_FILE. Every method reads the map afresh from
 * Settings, changes it and writes the whole map back, so no state is held between calls. The
 * delete methods first drop a file's bookmark and then remove the file itself. Callers reach it
 * through the lazily created getInstance singleton.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;

import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Themes;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PatternManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    public static  PatternManager instance = null;
    public HashMap<String,String> userPatternHashMap;
    public static PatternManager getInstance(){
        if(instance == null){
            instance = new PatternManager();
        }
        return  instance;
    }

    public PatternManager(){

    }

    /**
     * Never returns null: with nothing stored yet it gives a new empty map, so callers can add to
     * it and save it.
     */
    public HashMap<String,String> getUserPatternHashMap(Context context){
        HashMap<String,String> hashMap = Settings.getHashmap(context,Settings.USER_PATTERN_FILE);
        if (hashMap == null){
            hashMap = new HashMap<String,String>();
        }
        return hashMap;
    }

    public void bookmarkUserPatternFile(Context context,String fileName,boolean isBookmarked){
        HashMap<String,String> hashMap = getUserPatternHashMap(context);
        // Stores the flag as the string "true" or "false", replacing any earlier value for the
        // same name.
        hashMap.put(fileName,Boolean.toString(isBookmarked));
        Settings.setHashmap(context,Settings.USER_PATTERN_FILE,hashMap);
    }
    public boolean checkIsBookmarkUserPatternFile(Context context,String fileName){
        HashMap<String,String> hashMap = getUserPatternHashMap(context);
        // Only the key's presence is tested, so a name stored with "false" also returns true.
        if (hashMap.containsKey(fileName)){
            return true;
        }
        return false;
    }
    public void removeBookmarkUserPatternFile(Context context,String fileName){
        HashMap<String,String> hashMap = getUserPatternHashMap(context);

        if(hashMap.containsKey(fileName))
        {
            hashMap.remove(fileName);
        }

        // The map is saved even when the name was absent, rewriting the same contents.
        Settings.setHashmap(context,Settings.USER_PATTERN_FILE,hashMap);
    }
    public void deleteUserPatternFile(Context context,String fileName){
        String fileDir = XmlMaker.getFileDir();
        File dir = new File(fileDir);

        // listFiles gives null when the directory is missing or unreadable; then nothing is
        // deleted or unbookmarked.
        File[] fileList  = dir.listFiles();

        if(fileList != null){
            for (File file: fileList){
                // Names are compared exactly and case-sensitively, and only the first match is
                // handled.
                if (file.getName().equals(fileName)){
                    removeBookmarkUserPatternFile(context,fileName);
                    file.delete();
                    break;
                }
            }
        }

    }
    public void deleteUserPatternFile(Context context, File file){

        if (file != null){
            // Unlike the name-based overload, this acts on the given file wherever it lives, with
            // no directory lookup.
            removeBookmarkUserPatternFile(context,file.getName());
            file.delete();
        }

    }

    public void getAllBookmarkPatternFile(Context context){
        HashMap<String,String> hashMap = getUserPatternHashMap(context);
        Iterator it = hashMap.entrySet().iterator();
        String name;
        Themes themes[] = DataManager.getInstance().getThemes();
        while (it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            name = (String) pair.getKey();
            // Each bookmarked name is compared with every pattern file name of every theme; the
            // break ends only the scan of the current theme's list.
            for(Themes theme: themes){
                for(String patternFileName: theme.getPatternFileNameList()){
                    if(patternFileName.equals(name)){

                        break;
                    }
                }
            }

        }
    }

    public String[] getAllBookmarkPatternFileNameArr(Context ct){
         HashMap<String, String> patternMap= PatternManager.getInstance().getUserPatternHashMap(ct);
         if (patternMap==null || patternMap.keySet()==null)    return null;

         // The array is sized to the key count so toArray fills it in place; an empty map yields
         // an empty array, in the HashMap's iteration order.
         String[] fileNames=new String[patternMap.keySet().size()];
            return    patternMap.keySet().toArray(fileNames);
    }
}
