/*
 * Keeps layout settings in the "layouts" Lucene table through LuceneAdapter, as three kinds of
 * document: screen layouts keyed "group_layout", printer preferences keyed by their own id, and
 * one invoice header keyed "InvoiceHeaderLayout". Each write goes to the store first and then
 * refreshes a cache field; each single-setting fetch answers from that cache when it is set and
 * otherwise searches the store. The caches belong to the instance, so a new LayoutDAO starts with
 * none. fetchPrinterSpex() without an argument works only after update(PrinterSpex) or
 * fetchPrinterSpex(String) has filled its cache.
 */
package com.ralvevio.dao;

import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrinterSpex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LayoutDAO {

	private LuceneAdapter laystore = new LuceneAdapter("layouts");
	
	private JComSpex activeSpex = null ;
	private PrinterSpex printerSpex = null;
	private Map<String, String> invoiceHeader = null ;
	
	public void update(JComSpex spex){
		Map<String, Object> spexMap = getSpexMap(spex);
		laystore.update(LuceneAdapter.ID, (String) spexMap.get(LuceneAdapter.ID), spexMap);
		// A saved layout marked chosen is cached. Saving the cached layout unmarked empties the
		// cache; saving another layout unmarked leaves it in place.
		if(spex.isTheChosenOne()){
			activeSpex = spex;
		}else if(activeSpex != null && spexMap.get(LuceneAdapter.ID).equals(
				activeSpex.getLayoutGroup() + "_" + activeSpex.getLayoutName())){
			activeSpex = null;
		}
	}
	
	public void update(PrinterSpex spex){
		Map<String, Object> spexMap = getPrinterSpexMap(spex);
		laystore.update(LuceneAdapter.ID, (String) spexMap.get(LuceneAdapter.ID), spexMap);
		printerSpex = spex  ;
	}

	public void update(Map<String, Object> invoiceHeader){
		Map<String, Object> spexMap = new HashMap<String, Object>();
		spexMap.putAll(invoiceHeader);
		spexMap.put(LuceneAdapter.ID, "InvoiceHeaderLayout");
		laystore.update(LuceneAdapter.ID,(String) spexMap.get(LuceneAdapter.ID), spexMap);
		// Each value is cast to String for the cache, so a non-String value throws
		// ClassCastException here after the store has already been written. The cache is built
		// from the argument, so it holds no id entry unless the caller gave one, while a header
		// read back from the store has one.
		this.invoiceHeader = new HashMap<String, String>();
		Set<Entry<String, Object>> entries = invoiceHeader.entrySet();
		for(Entry<String, Object> entry:entries){
			this.invoiceHeader.put(entry.getKey(), (String)entry.getValue());
		}
	}
	
	public void delete(JComSpex spex){
		Map<String, Object> spexMap = getSpexMap(spex);
		laystore.remove(LuceneAdapter.ID, (String) spexMap.get(LuceneAdapter.ID));		
		// Only layout names are compared, so deleting a layout of the same name in another group
		// also clears the cache.
		if( activeSpex != null && spex!= null && spex.getLayoutName().equals(activeSpex.getLayoutName())){
			activeSpex = null ;
		}
	}

	public List<JComSpex> fetchSpex(){
		List<JComSpex> spexList = new ArrayList<JComSpex>();
		JComSpex spex  ;
		// Every layout is saved with active "true", so this search returns all stored layouts;
		// active and theChosenOne are the only layout fields indexed for searching.
		List<Map<String,String>> result = laystore.select("active", "true");
		if(result == null){
			return spexList;
		}
		for(Map<String,String> spexMap:result){
			spex = map2Spex(spexMap);
			spexList.add(spex);
		}
		return spexList;
	}
	
	public JComSpex fetchActiveSpex(){
		JComSpex spex = null  ;
		if(null == activeSpex){
			List<Map<String,String>> result = laystore.select("theChosenOne", "true");
			if(result == null){
				return null;
			}
			// If several layouts are marked chosen, the last one the search returns is kept; with
			// none, spex stays null and nothing is cached.
			for(Map<String,String> spexMap:result){
				spex = map2Spex(spexMap);
			}
			activeSpex = spex;
		}else{
			spex = activeSpex;
		}
		return spex;
	}
	
	public Map<String,String> fetchInvoiceHeaderLayout(){
		Map<String, String> header = null  ;
		if(null == invoiceHeader){
			List<Map<String,String>> result = laystore.select(LuceneAdapter.ID, "InvoiceHeaderLayout");
			if(result == null){
				return header;
			}
			// A header found here is not cached, so each call searches again until update(Map)
			// fills the cache.
			for(Map<String, String> spexMap : result){
				header = spexMap;
			}
			
		}else{
			header = invoiceHeader;
		}
		
		return header;
	}

	public PrinterSpex fetchPrinterSpex(){
		if(null != printerSpex){
			return printerSpex;
		}else{
			throw new IllegalStateException("Printer Preferences not initialized.");
		}
		
	}
	
	public PrinterSpex fetchPrinterSpex(String id){
		PrinterSpex spex = null  ;
		// Once a printer spex is cached it is returned whatever id is passed.
		if( printerSpex == null){
			List<Map<String,String>> result = laystore.select(LuceneAdapter.ID, id);
			if(result == null || result.size() <= 0){
				// With no stored match, a new spex holding only the id is cached and returned
				// without being written to the store.
				spex= new PrinterSpex();
				spex.setId(id);
				printerSpex = spex;
				return spex;
			}
			for(Map<String,String> spexMap:result){
				spex = map2PrinterSpex(spexMap);
			}
			printerSpex = spex;
		}else{
			spex = printerSpex;
		}
		return spex;
	}
	
	
	private JComSpex map2Spex(Map<String,String> map){
		JComSpex spex = new JComSpex();
		spex.setLayoutGroup(map.get("group"));
		spex.setLayoutName(map.get("layout"));
		spex.setTheChosenOne(Boolean.parseBoolean(map.get("theChosenOne")));
		return spex ;
	}
	
	private Map<String, Object> getSpexMap(JComSpex spex){
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("group", spex.getLayoutGroup());
		map.put("layout", spex.getLayoutName());
		// The pair {value, true} makes LuceneAdapter index the field so the two searches above can
		// find it; group and layout go in as plain Strings and are only stored.
		Object[] choosen = {String.valueOf(spex.isTheChosenOne()),true};
		map.put("theChosenOne", choosen);
		Object[] status = {"true",true};
		map.put("active", status);

		map.put(LuceneAdapter.ID, spex.getLayoutGroup() + "_" + spex.getLayoutName());
		return map;
	}
	
	
	private PrinterSpex map2PrinterSpex(Map<String,String> map){
		PrinterSpex spex = new PrinterSpex();
		spex.setPrintRequired(Boolean.parseBoolean(map.get("printRequired")));
		spex.setTargetPrinter(map.get("targetPrinter"));
		spex.setCopies(map.get("copies"));
		spex.setSoftCopyRequired(Boolean.parseBoolean(map.get("softCopyRequired")));
		spex.setFilename(map.get("filename"));
		spex.setId(map.get("id"));
		return spex ;
	}
	
	private Map<String, Object> getPrinterSpexMap(PrinterSpex spex){
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("printRequired", String.valueOf(spex.isPrintRequired()));
		map.put("targetPrinter", spex.getTargetPrinter());
		map.put("copies", spex.getCopies());
		map.put("softCopyRequired", String.valueOf(spex.isSoftCopyRequired()));
		map.put("filename", spex.getFilename());
		map.put("id", spex.getId());
		
		return map;
	}
	
	
}
