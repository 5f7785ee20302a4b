/*
 * Turns plist XML text into a root Dict using the PListXMLParser library. The text can come from
 * an app asset, a string, every file in the Digiloom folder of external storage, a given file, or
 * a named file in the XmlMaker file directory. Each source is read into one string and parsed with
 * the same steps. getSubRoot then picks the dictionaries out of an array stored under a key. Read
 * failures are printed and turn into null results rather than exceptions.
 */
package com.cyvetro.digiloom.utils;

import android.app.Activity;
import android.os.Environment;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PlistReader {

    /**
     * Appended to the external storage root's absolute path to form the folder to scan.
     */
    private final static String DIGILOOM_PATH = "/Digiloom";

    public static Dict LoadPlistFromAsset(Activity activity, String xmlAssetpath){
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        // The whole asset is read as UTF-8 text before parsing.
        parser.parse(getStringFromFile(activity, xmlAssetpath));
        PListXMLHandler handler = (PListXMLHandler)parser.getHandler();
        // The cast needs a dict at the plist's root; any other root type throws
        // ClassCastException.
        Dict root = (Dict)handler.getPlist().getRootElement();

        return root;
    }
    
    public static Dict LoadPlistFromString(String xmlContent){
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        parser.parse(xmlContent);
        PListXMLHandler handler = (PListXMLHandler)parser.getHandler();
        Dict root = (Dict)handler.getPlist().getRootElement();

        return root;
    }

    /**
     * Returns null when the Digiloom folder is missing or empty. Otherwise it returns one Dict per
     * file, in listFiles order, null for a file that could not be read.
     */
    public static Dict[] LoadPlistsFromExternalStorage(){
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath()+PlistReader.DIGILOOM_PATH);
        // Subdirectories are listed too; opening one throws an IOException, which leaves its slot
        // null.
        File [] files = dir.listFiles();
        Dict dicts[] = null;
        if(files != null && files.length > 0){
            dicts = new Dict[files.length];
            for(int i=0;i<dicts.length;i++){
                // Reset for each file. A read error leaves the text empty, and nothing is parsed.
                String text="";
                try{
                    File yourFile = new File(files[i].getPath());
                    FileInputStream stream = new FileInputStream(yourFile);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String str="";

                    {
                        while ((str = reader.readLine()) != null)
                        {
                            // Lines are rejoined with \n, so the text always ends with a newline
                            // and any original line endings become \n.
                            text+=str + "\n";

                        }
                    }

                    reader.close();

                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    text = "";
                }
                if (!text.isEmpty()) {
                    dicts[i] = LoadPlistFromString(text);
                }
            }
        }

        return dicts;
    }
    /**
     * Returns null when the file cannot be read or is empty, otherwise its parsed root Dict.
     */
    public static Dict loadPlistFromExternalStorage(File file){
        String text = "";
        try{
            File yourFile = new File(file.getPath());
            FileInputStream stream = new FileInputStream(yourFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String str="";

            {
                while ((str = reader.readLine()) != null)
                {
                    text+=str + "\n";

                }
            }

            reader.close();

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        if (text != null && !text.isEmpty()) {
            return LoadPlistFromString(text);
        }
        else
            return null;
    }
    /**
     * Looks the name up, exactly and case-sensitively, among the files in the XmlMaker directory;
     * returns null when the directory can't be listed or nothing matches.
     */
    public static Dict loadPlistFromExternalStorage(String fileName){
        File yourFile=null;


        String fileDir = XmlMaker.getFileDir();
        File dir = new File(fileDir);
        File[] fileList  = dir.listFiles();

        if(fileList != null){
            for (File file: fileList){
                if (file.getName().equals(fileName)){
                    yourFile = file;
                    break;
                }
            }
        }

        if(yourFile != null)
            return loadPlistFromExternalStorage(yourFile);
        else
            return null;
    }

    public static Dict[] getSubRoot(Dict dictXML, String key){
        // A missing key gives null, which is passed on to the caller.
        Array entries = dictXML.getConfigurationArray(key);

        if (entries == null)
            return null;

        // There is one slot per entry, and index advances for every entry, so a non-dict entry
        // leaves null in its place: [dict, string, dict] gives [d0, null, d2].
        Dict [] subDicts = new Dict [entries.size()];

        int index = 0;

        for(PListObject o : entries) {
            PListObject.Type type = o.getType();
            switch(type){
                case DICT:
                    subDicts[index] =  (Dict)o;
                    break;
            }

            index++;


        }
        return subDicts;
    }


    /**
     * Sizes the buffer from available(), fills it with one read call and decodes it as UTF-8; an
     * IOException gives null.
     */
    private static String getStringFromFile(Activity activity, String fileUrl) {
        String ret = null;
        try {
            InputStream inputStream = activity.getAssets().open(fileUrl);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            ret = new String(buffer,"UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return ret;
    }
}
