/*
 * Keeps layout specs grouped by layout group in a map of group to name to spec. The map is backed
 * by a LayoutDAO for records and for active and printer settings, and by one serialized file per
 * layout. It is filled lazily: the first access lists names from the DAO with null specs, and each
 * spec is read from its file only when first requested. A Session saves by writing the file first,
 * then the DAO record and the cache, and deletion removes the cache entry, the DAO record and the
 * file together.
 */
package com.ralvevio.console.actions;

import com.ralvevio.action.ShippingSettings;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.dao.LayoutDAO;
import com.ralvevio.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutSpexManager
{
	private LayoutDAO dao = new LayoutDAO();
	/**
	 * A null value under a name means that spec has not been read from its file yet.
	 */
	private Map<String, Map<String, JComSpex>> spexMap;

	public class Session
	{
		private boolean changed = false;

		public void setChanged() {
			changed = true;
		}

		public boolean isChanged() {
			return changed;
		}

		public boolean save(JComSpex spex) {
			return save(spex, false);
		}

		/**
		 * With overwrite false, a name already in the group returns false without writing
		 * anything. The DAO record and the cache are updated only after the file write succeeds.
		 */
		public boolean save(JComSpex spex, boolean overwrite) {
			if(spex == null) return false;
			boolean success = true;
			Map<String, Map<String, JComSpex>> sm = getSpexMap();
			Map<String, JComSpex> sg = sm.get(spex.getLayoutGroup());
			if(sg == null) {
				sg = new HashMap<String, JComSpex>();
				sm.put(spex.getLayoutGroup(), sg);
			}
			if(!overwrite)
				success = !sg.containsKey(spex.getLayoutName());
			if(success) {
				success = saveSpexLayout(spex);
				if(success) {
					success = saveLayout(spex);
					sg.put(spex.getLayoutName(), spex);
					changed = false;
				}
			}
			return success;
		}
	}

	public Session newSession() {
		return new Session();
	}

	public Map<String, Map<String, JComSpex>> getSpexMap() {
		if(spexMap == null) {
			loadLayouts();
		}
		return spexMap;
	}

	public Collection<String> getLayoutGroups() {
		return getSpexMap().keySet();
	}

	/**
	 * An unknown group yields an empty set, while a known group's set is a live view of the cache.
	 */
	public Collection<String> getLayouts(String group)
	{		
		Map<String, JComSpex> sg = getSpexMap().get(group);
		if(sg == null)
			sg = new HashMap<String, JComSpex>();
		return sg.keySet();
	}

	public PrinterSpex getPrinterSpex() {
		return dao.fetchPrinterSpex();
	}

	public PrinterSpex getPrinterSpex(String id) {
		return dao.fetchPrinterSpex(id);
	}

	public void setPrinterSpex(PrinterSpex spex) {
		dao.update(spex);
	}

	/**
	 * The DAO names only the active group and layout, and the full spec is resolved through
	 * getSpex, giving null if that group is not cached.
	 */
	public JComSpex getActiveSpex() {
		JComSpex spex = dao.fetchActiveSpex();
		if(spex != null)
			spex = getSpex(spex.getLayoutGroup(), spex.getLayoutName());
		return spex;
	}
	
	/**
	 * getDesign gives the group and then the layout name for the key, and a null key or a missing
	 * design falls back to the globally active spec.
	 */
	public JComSpex getActiveSpex(String key){
		JComSpex spex = null;
		if(key == null)
			spex = getActiveSpex();
		else
		{
			String[] design = ShippingSettings.getDesign(key);
			if(design != null)
			{
				spex = new JComSpex();
				spex.setLayoutGroup(design[0]);
				spex.setLayoutName(design[1]);
				spex = getSpex(design[0], design[1]);				
			}
			else
				spex = getActiveSpex();
		}
		return spex;
	}

	/**
	 * On a cache miss the spec is read from its file and cached even if it is null. Groups missing
	 * from the map are never looked up on disk, and exceptions are swallowed.
	 */
	public JComSpex getSpex(String group, String layout) {
		JComSpex spex = null;
		try {
			Map<String, JComSpex> sg = getSpexMap().get(group);
			if(sg != null) {
				spex = sg.get(layout);
				if(spex == null) {
					spex = loadSpex(group, layout);
					sg.put(layout, spex);
				}
			}
		} catch(Exception e) { }
		return spex;
	}

	public void delSpex(String group, String layout)
	{
		JComSpex spex = new JComSpex();
		spex.setLayoutGroup(group);
		spex.setLayoutName(layout);
		delSpex(spex);
	}

	/**
	 * Does nothing for an uncached group, and drops the group once its last name is removed.
	 */
	public void delSpex(JComSpex spex)
	{
		Map<String, JComSpex> sg = getSpexMap().get(spex.getLayoutGroup());
		if(sg != null)
		{
			sg.remove(spex.getLayoutName());
			delLayout(spex);
			delSpexLayout(spex);
			if(sg.size() == 0)
				getSpexMap().remove(spex.getLayoutGroup());
		}
	}

	/**
	 * Only names are recorded here, so listing groups and layouts never opens a layout file.
	 */
	private void loadLayouts()
	{
		spexMap = new HashMap<String, Map<String, JComSpex>>();
		List<JComSpex> list = dao.fetchSpex();
		for(JComSpex spex : list) {
			Map<String, JComSpex> sg = spexMap.get(spex.getLayoutGroup());
			if(sg == null) {
				sg = new HashMap<String, JComSpex>();
			}
			spexMap.put(spex.getLayoutGroup(), sg);
			sg.put(spex.getLayoutName(), null);
		}
	}

	private boolean saveLayout(JComSpex spex)
	{
		boolean success = false;
		if(spex != null) {
			dao.update(spex);
			success = true;
		}
		return success;
	}

	private boolean delLayout(JComSpex spex)
	{
		boolean success = false;
		if(spex != null) {
			dao.delete(spex);
		}
		return success;
	}

	/**
	 * By default store.dir is resources/userdata, which gives resources/userdata/layouts with the
	 * platform separator.
	 */
	public static String getLayoutsDir() {
		String layoutsDir = Config.getInstance().
					getProperty("store.dir", "resources/userdata") +
					System.getProperty("file.separator") + "layouts";
		return layoutsDir;
	}

	/**
	 * Reads <group>_<layout>.layout, so group Labels and layout Small give Labels_Small.layout,
	 * and any read failure gives null.
	 */
	private JComSpex loadSpex(String group, String layout) {
		JComSpex spex = null;
		String filename = getLayoutsDir() +
				System.getProperty("file.separator") + group + "_" + layout + ".layout";
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(filename));
			spex = (JComSpex)in.readObject();
		} catch(FileNotFoundException e) {
		} catch(IOException e) {
		} catch(ClassNotFoundException e) {
		} finally {
			if(in != null) {
				try { in.close(); }
				catch(IOException e) { }
			}
		}
		return spex;
	}

	/**
	 * Returns true only when writeObject finishes without an IOException.
	 */
	private boolean saveSpexLayout(JComSpex spex)
	{
		boolean success = false;
		if(spex != null) {
			// make sure the directory the layout file is written to exists
			File dir = new File(getLayoutsDir());
			if(!dir.exists()) {
				dir.mkdirs();
			}
			String filename = getLayoutsDir() +
					System.getProperty("file.separator") + spex.getLayoutGroup() +
					"_" + spex.getLayoutName() + ".layout";
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new FileOutputStream(filename));
				out.writeObject(spex);
				success = true;
			} catch(FileNotFoundException e) {
			} catch(IOException e) {
			} finally {
				if(out != null) {
					try { out.close(); }
					catch(IOException e) {}
				}
			}
		}
		return success;
	}

	private boolean delSpexLayout(JComSpex spex)
	{
		boolean success = false;
		if(spex != null) {
			String filename = getLayoutsDir() +
					System.getProperty("file.separator") + spex.getLayoutGroup() +
					"_" + spex.getLayoutName() + ".layout";
			File f = new File(filename);
			success = f.delete();
		}
		return success;
	}

}
