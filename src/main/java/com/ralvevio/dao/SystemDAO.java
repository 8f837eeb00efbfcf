/*
 * Saves and loads users and user tokens as flat field maps in the shared "system" store. Both
 * kinds of record are written with update keyed by their own id, and both lookups select on that
 * "id" field, so users and tokens share one key space.
 */
package com.ralvevio.dao;

import com.ralvevio.action.User;
import com.ralvevio.action.UserToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemDAO
{
	private LuceneAdapter systemstore = new LuceneAdapter ("system");
	
	public void update (User user)
	{
		Map<String,Object> map = getUserMap (user);
		systemstore.update("id", (String)map.get("id"), map);
	}
	
	public void update (UserToken userToken)
	{
		Map<String,Object> map = getUserTokenMap (userToken);
		systemstore.update("id", (String)map.get("id"), map);
	}
	
	/**
	 * The argument is matched against the stored "id" field, not "userid"; the first match is
	 * returned, or null when none is found.
	 */
	public User fetchUser (String userId)
	{
		User u = null;
		List<Map<String,String>> list = systemstore.select("id", userId);
	
		if ( list != null && list.size() > 0 )
		{
			u = map2User(list.get(0));
		}
		
		return u;
	}
	
	/**
	 * Looks up by record id like fetchUser; a user record found here would still be read as a
	 * token.
	 */
	public UserToken fetchUserToken (String token)
	{
		UserToken t = null;
		List<Map<String,String>> list = systemstore.select("id", token);
	
		if ( list != null && list.size() > 0 )
		{
			t = map2UserToken(list.get(0));
		}
		
		return t;
	}
	
	/**
	 * Restores the address fields and userid only; the record id is not copied back into the User.
	 */
	private User map2User ( Map<String,String> m)
	{
		User u = new User();
		u.setUserId(m.get("userid"));
		u.setName (m.get("name"));
		u.setStreet1 ( m.get("street1"));
		u.setStreet2 (m.get("street2"));
		u.setCity (m.get("city"));
		u.setState (m.get("state"));
		u.setPostalCode (m.get("postal"));
		u.setCountry(m.get("country"));
		return u;
	}
	
	private Map<String,Object > getUserMap (User u)
	{
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("userid", u.getUserId());
		m.put("name", u.getName());
		m.put("street1", u.getStreet1());
		m.put("street2", u.getStreet2());
		m.put("city", u.getCity());
		m.put("state", u.getState());
		m.put("postal", u.getPostalCode());
		m.put("country", u.getCountry());
		m.put("id", u.getId());
		
		return m;
	}
	
	/**
	 * Only token and expiry are restored; the record id is not set on the result.
	 */
	private UserToken map2UserToken ( Map<String,String> m)
	{
		UserToken t = new UserToken();
		t.setToken(m.get("token"));
		t.setExpiry(m.get("expiry"));
		return t;
	}
	
	private Map<String,Object> getUserTokenMap (UserToken t)
	{
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("token", t.getToken());
		m.put("expiry", t.getExpiry());
		m.put("id",t.getId());
		
		return m;
	}
}
