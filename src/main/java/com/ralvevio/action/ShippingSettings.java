/*
 * Stores shipping mappings from a key to a "group - name" design string, plus the set of service
 * keys and a passcode, all through ShippingDAO. addMapping joins group and name with
 * DESIGN_SEPARATOR, and getDesign splits a stored value on the same separator, so both must keep
 * one separator. The static methods open a new ShippingDAO on each call, while instance methods
 * share the dao field.
 */
package com.ralvevio.action;

import com.ralvevio.dao.ShippingDAO;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ShippingSettings {

    private static final String DESIGN_SEPARATOR = " - ";
    
    private ShippingDAO dao = new ShippingDAO();

    public static Set<String> getServices() {
        return new ShippingDAO().fetchServices().keySet();
    }

    public static void setServices(Set<String> services) {
        new ShippingDAO().updateServices(services);
    }

    /**
     * A key is accepted only while the current service keys do not contain it, and those keys are
     * read anew on each call.
     */
    public boolean isValidNewService(String key) {
        return !getServices().contains(key);
    }

    public String addMapping(String key, String group, String name) {
        // String.valueOf turns a null group into "null", and group "Air" with name "Express" is
        // stored as "Air - Express".
        String value = new StringBuilder(String.valueOf(group)).append(DESIGN_SEPARATOR).append(name).toString();
        dao.addShipping(key, value);
        return value;
    }

    public void removeMapping(String key) {
        dao.removeShipping(key);
    }

    public Map<String, Object[]> getMappings() {
        Map<String, Object[]> data = new HashMap<>();
        Map<String, Object> map = dao.fetchShippings();
        if(map != null) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for(Map.Entry<?, ?> entry: set) {
                // Each row holds the key and its stored value and is filed under that key.
                Object[] value = { entry.getKey(), entry.getValue()};
                data.put((String)entry.getKey(), value);
            }
        }
        return data;
    }
    
    public static String[] getDesign(String key) {
        String[] design = null;
        Map<String, Object> map = new ShippingDAO().fetchShippings();
        if(map != null) {
            String value = (String) map.get(key);
            if(value != null) {
                // "Air - Express" splits into {"Air", "Express"}. A name that itself contains " -
                // " gives more parts, and an unknown key leaves design null.
                design = value.split(DESIGN_SEPARATOR);
            }
        }
        return design;
    }

    public void savePassCode(String passcode) {
        dao.updatePassCode(passcode);
        
    }

    public String getPassCode() {
        return dao.fetchPassCode();
    }


}
