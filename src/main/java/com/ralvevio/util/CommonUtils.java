/*
 * Static helpers for four jobs: loading a resource bundle by base name, evaluating an XPath
 * against a DOM document, opening a URI in the desktop browser, and storing or fetching parameter
 * maps in the "system" store through LuceneAdapter. Records are keyed by their "id" field. Each
 * store or fetch call creates its own LuceneAdapter.
 */
package com.ralvevio.util;

import com.ralvevio.dao.LuceneAdapter;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommonUtils {

	public static ResourceBundle getScreenLabels(String key) {
		 ResourceBundle labels = ResourceBundle.getBundle(key);
		 return labels;
	}

	public static String getXmlNodeText(String query, Document doc) {
		String value = null;

		Element root = doc.getDocumentElement();
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		try {
			// The expression is evaluated with the document element as context; an invalid
			// expression yields null instead of an exception.
			value = xPath.evaluate(query, root);
		} catch (XPathExpressionException e) {
		}
		return value;
	}

	public static void storeParamMap(String key, Map<String, Object> map){
		LuceneAdapter systemstore = new LuceneAdapter("system");
		// The caller's map is changed to carry the key under "id", which is the field update and
		// fetchParamMap match on.
		map.put("id", key);
		systemstore.update("id", key, map);
	}
	
	public static void storeSystemParam(String key, String value){
		LuceneAdapter systemstore = new LuceneAdapter("system");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", key);
		// The single value goes under "param", the field fetchSystemParam reads back.
		map.put("param", value);
		systemstore.update("id", key, map);
	}
	
	public static Map<String, String> fetchParamMap(String key){
		Map<String, String> map = null;
		LuceneAdapter systemstore = new LuceneAdapter("system");
		List<Map<String, String>> list = systemstore.select("id", key);
		
		if(list != null && list.size() > 0){
			// When several records share the key, only the first is returned; when none match, the
			// result is null.
			map = list.get(0);
		}
		
		return map;
	}

	public static String fetchSystemParam(String key){
		String value = null;
		LuceneAdapter systemstore = new LuceneAdapter("system");
		List<Map<String, String>> list = systemstore.select("id", key);
		
		if(list != null && list.size() > 0){
			Map<String, String> entry = list.get(0);
			if(entry != null){
				value = entry.get("param");
			}
		}
		
		return value;
	}
	
	  public static void launchDefaultBrowser(URI uri) 
	    throws IOException, URISyntaxException {
	      // Stays true only when both the desktop and its BROWSE action are available; otherwise a
	      // RuntimeException follows, while browse itself may throw IOException.
	      boolean jobDone=true;
	      
	      if (Desktop.isDesktopSupported()) {
		      Desktop desktop = Desktop.getDesktop();
		      if (desktop.isSupported(Desktop.Action.BROWSE)) {
		        desktop.browse(uri);
		      } else {
		    	  jobDone=false;
		      }
	      } else {
	    	  jobDone=false;
	      }
	      if(!jobDone){
	          throw new RuntimeException("Could not launch browser");
	      }
	  }
}
