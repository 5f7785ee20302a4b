/*
 * Builds a property-list XML document for one pattern from icon ids and their x positions, and
 * writes it to a Digiloom folder on external storage. makeFile calls writeXml, which emits a fixed
 * set of keys through the addValue overloads. getFilePath and getFileDir return the same location
 * that makeFile writes to.
 */
package com.cyvetro.digiloom.utils;

import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class XmlMaker {

	public static final String DIGILOOM_PATH 				= "/Digiloom";

	/**
	 * mkdir creates only the last folder. If the file cannot be opened, the exception is printed
	 * and nothing is written, and an existing file of that name is overwritten. RuntimeExceptions
	 * from writeXml are not caught here.
	 */
	public static void makeFile(String fileName, List<Integer> iconID, List<Integer> positionX, int horizontalID, int verticalID) {
		FileOutputStream out = null;
		try {
			File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DIGILOOM_PATH);
			if (!path.exists()) {
				path.mkdir();
			}
			path = new File(path, fileName);
			out = new FileOutputStream(path);
			out.write(writeXml(iconID, positionX, horizontalID, verticalID).getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String writeXml(List<Integer> iconID, List<Integer> positionX, int horizontalID, int verticalID) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			// The text starts with a space because the serializer appends it directly after
			// <!DOCTYPE.
			serializer.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
			serializer.startTag("", "plist");
			serializer.attribute("", "version", "1.0");
			serializer.startTag("", "dict");
			{
				// Keys are written in this fixed order, each as a key element followed by its
				// value element.
				addValue(serializer, "DeadzoneIndex", 0);
				addValue(serializer, "HorizontalID", horizontalID);
				addValue(serializer, "IsFavorite", false);
				// Passing two nulls writes PatternCharm as an empty array.
				addValue(serializer, "PatternCharm", null, null);
				addValue(serializer, "PatternID", -1);
				addValue(serializer, "PatternIcon", iconID, positionX);
				addValue(serializer, "VerticalID", verticalID);
				addValue(serializer, "os", 1);
			}
			serializer.endTag("", "dict");
			serializer.endTag("", "plist");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void addValue(XmlSerializer serializer, String key, int value) {
		try {
			serializer.startTag("", "key");
			serializer.text(key);
			serializer.endTag("", "key");
			serializer.startTag("", "integer");
			serializer.text(String.valueOf(value));
			serializer.endTag("", "integer");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void addValue(XmlSerializer serializer, String key, boolean value) {
		try {
			serializer.startTag("", "key");
			serializer.text(key);
			serializer.endTag("", "key");
			// Plist booleans are empty elements named true or false.
			serializer.startTag("", value ? "true" : "false");
			serializer.endTag("", value ? "true" : "false");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one dict per icon, looping over iconID, so positionX must be at least as long or the
	 * call throws a RuntimeException. For iconID [4, 9] and positionX [12, 30], two dicts are
	 * written, with PositionX and TextureU set to 12 and then 30. A null or empty list gives an
	 * empty array.
	 */
	private static void addValue(XmlSerializer serializer, String key, List<Integer> iconID, List<Integer> positionX) {
		try {
			serializer.startTag("", "key");
			serializer.text(key);
			serializer.endTag("", "key");

			serializer.startTag("", "array");
			{
				if(iconID != null && iconID.size() > 0 && positionX != null && positionX.size() > 0)
					for (int i = 0; i < iconID.size(); i++) {
						serializer.startTag("", "dict");
						{
							addValue(serializer, "IconID", iconID.get(i));
							addValue(serializer, "PositionX", positionX.get(i));
							addValue(serializer, "PositionY", 0);
							addValue(serializer, "TextrueV", 0);
							addValue(serializer, "TextureU", positionX.get(i));
						}
						serializer.endTag("", "dict");
					}
			}
			serializer.endTag("", "array");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getFilePath(String fileName) {
		return getFileDir() + "/" + fileName;
	}

	public static String getFileDir() {
		return Environment.getExternalStorageDirectory() + DIGILOOM_PATH;
	}
}
