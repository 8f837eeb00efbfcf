/*
 * Keeps shipping settings in the "settings" store as three records with ids "ShippingMappings",
 * "ShippingServices" and "PassCode". Each record is loaded once into a field of this instance and
 * reused; mutators load it first when the field is null, change the in-memory map, then write the
 * whole map back with update keyed by id. Once loaded, a record is never re-read, so changes made
 * through another instance are not seen.
 */
package com.ralvevio.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShippingDAO {
	private LuceneAdapter settingstore = new LuceneAdapter ("settings");
	String passCode = null;
	private Map<String,Object> shippings = null;
	private Map<String,Object> services = null;
	
	/**
	 * A new key is added to services with "true"; a key already there keeps its value, so an entry
	 * set to "false" by updateServices(Set) is not overwritten.
	 */
	public void addShipping (String key, String value)
	{
		if ( shippings == null)
		{
			fetchShippings();
		}
		shippings.put(key, value);
		updateShippings();
		
		if ( services == null)
		{
			fetchServices();
		}
		
		if ( !services.containsKey(key) )
		{
			services.put(key, String.valueOf(true));
			updateServices();
	  }
	}
	/**
	 * The services entry is removed only when its value is "true", i.e. one added by addShipping;
	 * entries set to "false" by updateServices(Set) stay.
	 */
	public void removeShipping (String key)
	{
		if (shippings == null)
		{	
			fetchShippings();
		}
		
		shippings.remove(key);
		updateShippings();
		
		
		if ( services == null)
		{
			fetchServices();
		}
		
		boolean custom = Boolean.parseBoolean((String)services.get(key));
		if ( custom)
		{
			services.remove(key);
			updateServices();
		}
	}
	
	
	/**
	 * Needs shippings to be loaded already, as addShipping and removeShipping ensure. Writing a
	 * copy keeps the "id" key out of the cached map.
	 */
	public void updateShippings ()
	{
		Map<String, Object> map = new HashMap<String, Object>(shippings);
		map.put("id", "ShippingMappings");
		settingstore.update("id", (String)map.get("id"), map);
	}
	
	/**
	 * Same pattern as updateShippings: services must be loaded, and the copy carries the record id
	 * so the cache does not.
	 */
	public void updateServices ()
	{
		Map<String, Object> map = new HashMap<String, Object>(services);
		map.put("id", "ShippingServices");
		settingstore.update("id", (String)map.get("id"), map);
	}
	
	/**
	 * The parameter shadows the field, hence this.services. Every given name is set to "false",
	 * replacing any "true" value, so removeShipping will no longer drop those entries.
	 */
	public void updateServices (Set<String> services)
	{
		if (this.services == null)
		{
			fetchServices();
		}
		
		Map<String, Object> map = new HashMap<String,Object>();
		for (String service : services)
		{
			map.put(service, String.valueOf(false));
		}
		
		this.services.putAll(map);
		updateServices();
	}
	
	/**
	 * Returns the cached map itself, so changes a caller makes to it are written by the next
	 * updateShippings. An empty map is cached when no record exists, and the stored "id" key is
	 * removed.
	 */
	public Map<String,Object> fetchShippings ()
	{
		if (shippings == null)
		{
			shippings = new HashMap<String,Object>();
			List<Map<String,String>> list = settingstore.select("id","ShippingMappings");
			if ( list.size() > 0)
			{
				shippings = new HashMap<String,Object>(list.get(0));
				shippings.remove("id");
			}
		}
		
		return shippings;
	}
	
	public Map<String,Object> fetchServices()
	{
		if (services == null)
		{
			services = new HashMap<String,Object>();
			List<Map<String,String>> list = settingstore.select("id","ShippingServices");
			if ( list.size() > 0)
			{
				services = new HashMap<String,Object>(list.get(0));
				services.remove("id");
			}
		}
		
		return services;
	}
	
	
	/**
	 * Writes first, then caches the value, so later fetchPassCode calls do not query the store.
	 */
	public void updatePassCode (String passcode)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("passcode", passcode);
		map.put("id", "PassCode");
		settingstore.update("id", (String)map.get("id"), map);
		
		this.passCode = passcode;
	}
	
	/**
	 * Cached only once a value is found; while no record exists, each call queries the store again
	 * and returns null.
	 */
	public String fetchPassCode ()
	{
		if ( this.passCode == null)
		{
			List<Map<String,String>> list = settingstore.select("id","PassCode");
			if ( list.size() > 0)
			{
				passCode = list.get(0).get("passcode");
			}
		}
		
		return passCode;
	}
	
}
