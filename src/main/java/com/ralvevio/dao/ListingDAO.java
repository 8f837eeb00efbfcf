/*
 * Saves order items to the "listings" Lucene table and reads a listing back by item id. getItemMap
 * turns an Item into a field map keyed "orderId_itemId", with orderId and lineNumber marked
 * searchable, and map2Item rebuilds an Item from the stored strings, so both must use the same
 * keys, such as "listing" and "previousstatus".
 */
package com.ralvevio.dao;

import com.ralvevio.action.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListingDAO {
	
	private LuceneAdapter itemstore = new LuceneAdapter("listings");

	
	public void update(Item item){
		Map<String, Object> itemMap = getItemMap(item);
		// The store replaces any document with the same id, so saving the same order and item
		// again overwrites rather than duplicates.
		itemstore.update(LuceneAdapter.ID, (String) itemMap.get(LuceneAdapter.ID), itemMap);
	}
	
	public Item fetchItem(String itemId){
		Item item = null;
		// Listings are stored with an empty order id, so their id is "_" followed by the item id.
		List<Map<String, String>> items = itemstore.select(LuceneAdapter.ID, "_" + itemId);
		// Only the first match is used; with no match the method returns null.
		if(items != null && items.size()>0){
			item = map2Item(items.get(0));
		}
		return item;
	}
		
	private Item map2Item(Map<String, String> map){
		
		Item item = new Item();
		item.setOrderId(map.get("orderId"));
		item.setItemId(map.get("itemId"));
		item.setLineNumber(map.get("lineNumber"));
		item.setListingType(map.get("listing"));
		item.setName(map.get("name"));
		item.setDetail(map.get("detail"));
		item.setQty(map.get("qty"));
		item.setPrice(map.get("price"));
		item.setPriceCcy(map.get("priceCcy"));
		item.setAmount(map.get("amount"));
		item.setAmountCcy(map.get("amountCcy"));
		item.setShippingCost(map.get("shippingCost"));
		item.setShippingCcy(map.get("shippingCcy"));
		item.setStatus(map.get("status"));
		item.setNotes(map.get("notes"));
		item.setPreviousStatus(map.get("previousstatus"));
		// Keys that were never stored give null Strings, and packed or collected come back false
		// unless stored as "true".
		item.setPacked(Boolean.parseBoolean(map.get("packed")));
		item.setCollected(Boolean.parseBoolean(map.get("collected")));
		
		return item;
	}


	
	private Map<String, Object> getItemMap(Item item){
		Map<String, Object> map = new HashMap<String, Object>();

		// {value, true} has LuceneAdapter index orderId, and lineNumber below, for searching;
		// every other field is stored only and cannot be matched by a search.
		Object[] orderId = {item.getOrderId(), new Boolean(true)};
		map.put("orderId", orderId);
		map.put("itemId", item.getItemId());
		Object[] lineNumber = {item.getLineNumber(), new Boolean(true)};
		map.put("lineNumber", lineNumber);
		map.put("listing", item.getListingType());
		map.put("name", item.getName());
		map.put("detail", item.getDetail());
		map.put("qty", item.getQty());
		map.put("price", item.getPrice());
		map.put("priceCcy", item.getPriceCcy());
		map.put("amount", item.getAmount());
		map.put("amountCcy", item.getAmountCcy());
		map.put("shippingCost", item.getShippingCost());
		map.put("shippingCcy", item.getShippingCcy());
		map.put("previousstatus", item.getPreviousStatus());
		map.put("status", item.getStatus());
		map.put("notes", item.getNotes());
		map.put("packed", String.valueOf(item.isPacked()));
		map.put("collected", String.valueOf(item.isCollected()));

		// Order "A1" and item "7" give the id "A1_7", apart from order "A" and item "17" ("A_17").
		map.put(LuceneAdapter.ID, item.getOrderId() + "_" + item.getItemId() );
		return map;
	}
	

}
