/*
 * Builds Swing popup menus from Action objects, and keeps the application's shared SWT display,
 * font dialog and main frame. Popups from configuration read numbered property keys, turn each
 * entry into an Action carrying its command and listener, and add a cancel item at the end. The
 * array-based buildPopup places the items, showing separator names as separators, puts an optional
 * "all" item at the top and cancel at the bottom. buildMenuItem then copies each Action's values
 * onto a JMenuItem.
 */
package com.ralvevio.console;

import com.ralvevio.console.actions.ActionObject;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Shell;

public class ConsoleUtils {



	/**
	 * Custom Action key under which buildAction stores the listener that buildMenuItem later
	 * attaches.
	 */
	public final static String ACTION_LISTENER			= "ActionListener";


	// action names that are rendered as separators instead of menu items
	private static final Set<String> MENU_SEPARATOR = new HashSet<String>();

	static {
		MENU_SEPARATOR.add("MENUSEPARATOR");
		MENU_SEPARATOR.add("MENU_SEPARATOR");
		MENU_SEPARATOR.add("menusepartor");
		MENU_SEPARATOR.add("menu_separator");
		MENU_SEPARATOR.add("mnuSep");
		MENU_SEPARATOR.add("menuSeparator");
		MENU_SEPARATOR.add("mnuSeparator");
		MENU_SEPARATOR.add("menuSep");
		MENU_SEPARATOR.add("-");
		MENU_SEPARATOR.add("--");
		MENU_SEPARATOR.add("---");
		MENU_SEPARATOR.add("----");
		
	}

	public static JPopupMenu buildPopup( String key, String action, ActionListener listener ) {

		List<Action> items  = new ArrayList<Action>();
		Config       config = Config.getInstance();
		String       itemMenu = null;
		
		// Reads key.1, key.2 and so on until the first missing number, so a gap ends the list. For
		// example, with print.1 and print.2 set and print.3 absent, the popup gets two items plus
		// cancel.
		for ( int i=1; (itemMenu=config.getProperty(key+"."+i))!=null; i++ ) {
			
			// A non-null action gives every item the same command; otherwise each item reads its
			// own from key.i.action.
			String cmd = action;
			if ( cmd==null )
				cmd = config.getProperty(key+"."+i+".action");
				
			items.add( buildAction( itemMenu, null, null, cmd, listener ) );
		}
		
		
		Action cancel = buildActionCancel( null, listener );
		Action[] template = new Action[0];

		return buildPopup( items.toArray(template), null, cancel );
	}

	public static JPopupMenu buildPopup( List<Action> items, Action all ) {

		Action cancel = buildActionCancel( null, null );
		Action[] template = new Action[0];

		return buildPopup( items.toArray(template), all, cancel );
	}

	public static JPopupMenu buildPopup( Action[] items, Action all, Action cancel ) {

		JPopupMenu menuPopup = new JPopupMenu();
		int i = 0, sz = items.length;
		for ( ; i < sz; i++ ) {
			Action action = items[i];
			// Every item must carry a non-null NAME; names in MENU_SEPARATOR become separator
			// lines rather than items.
			if ( MENU_SEPARATOR.contains( action.getValue(Action.NAME).toString() ) ) {
				menuPopup.add( new JPopupMenu.Separator() );
			} else {
				JMenuItem menu = buildMenuItem( items[i] );
				menuPopup.add( menu );
			}
		}

		// The loop counter i counts separators as well as items. More than one entry is needed
		// before "all" is added.
		if ( i>1 && all!=null ) {
			// The separator is inserted at index 0 first, and the "all" item is then inserted at 0
			// above it.
			menuPopup.insert( new JPopupMenu.Separator(), 0 );
			JMenuItem menu = buildMenuItem( all );
			menuPopup.insert( menu, 0 );
		}
		
		// Cancel is added only when there is at least one entry, so an empty array gives an empty
		// popup that showPopup will not show.
		if ( i>0 && cancel!=null ) {
			menuPopup.add( new JPopupMenu.Separator() );
			JMenuItem menu = buildMenuItem( cancel );
			menuPopup.add( menu );
		}
		
		return menuPopup;
	}

	public static JMenuItem buildMenuItem( Action item ) {

		JMenuItem menu = new JMenuItem();
		menu.setFont( new Font( "tahoma", Font.BOLD, 12));

		// Each value must have the type it is cast to here: String name, tooltip and command,
		// ImageIcon icon, ActionListener listener.
		String itemMenu = (String)item.getValue(Action.NAME);
		ImageIcon icon = (ImageIcon)item.getValue( Action.SMALL_ICON );
		String tooltip = (String)item.getValue(Action.SHORT_DESCRIPTION);
		String cmd = (String)item.getValue(Action.ACTION_COMMAND_KEY);
		ActionListener listener = (ActionListener)item.getValue(ACTION_LISTENER);
		
		menu.setText(itemMenu);

		if ( tooltip!=null )
			menu.setToolTipText(tooltip);

		if ( icon!=null )
			menu.setIcon(icon);

		if ( cmd!=null )
			menu.setActionCommand(cmd);

		// Without a stored listener the item shows up but clicks reach no handler.
		if ( listener!=null )
			menu.addActionListener(listener);

		return menu;
	}

	public static Action buildAction( String text, URL icon, String tooltip, String command, ActionListener listener ) {

		Action action = new ActionObject();

		action.putValue( Action.NAME, text );
		if ( icon!=null ) {
			// The same URL goes into both icon keys; buildMenuItem reads only SMALL_ICON.
			action.putValue( Action.LARGE_ICON_KEY, new ImageIcon( icon ) );
			action.putValue( Action.SMALL_ICON,     new ImageIcon( icon ) );
		}
		if ( tooltip!=null && tooltip.length()>0 ) 
			action.putValue( Action.SHORT_DESCRIPTION, tooltip);
		// The command and the listener are stored even when null, and buildMenuItem skips null
		// values.
		action.putValue( Action.ACTION_COMMAND_KEY, command);
		action.putValue( ConsoleUtils.ACTION_LISTENER, listener);

		action.putValue( Action.MNEMONIC_KEY, null );
		action.putValue( Action.ACCELERATOR_KEY, null );
		
		return action;
	}

	public static Action buildActionCancel( String action, ActionListener listener ) {
		
		ResourceBundle screenLabels = AppUtils.getScreenLabels();
		// The text, icon and tooltip all come from the screen-label bundle; the icon value is a
		// resource path resolved against the bundle's class.
		String text    = screenLabels.getString("itemPopup.cancel.text");
		String icon    = screenLabels.getString("itemPopup.cancel.icon");
		String tooltip = screenLabels.getString("itemPopup.cancel.tooltip");
		URL    iconurl = null;
	    if ( icon!=null )
	    	iconurl = screenLabels.getClass().getResource( icon );
	    return buildAction( text, iconurl, tooltip, action, listener );		
	}

	public static Action buildActionAll( String action, ActionListener listener ) {
		
		ResourceBundle screenLabels = AppUtils.getScreenLabels();
		String text    = screenLabels.getString("itemPopup.all.text");
		String icon    = screenLabels.getString("itemPopup.all.icon");
		String tooltip = screenLabels.getString("itemPopup.all.tooltip");
		URL    iconurl = null;
	    if ( icon!=null )
	    	iconurl = screenLabels.getClass().getResource( icon );
	    return buildAction( text, iconurl, tooltip, action, listener );		
	}

	public static boolean showPopup(JPopupMenu popup, JComponent parent, JComponent launcher ) {
		boolean shown = false;
		if ( popup.getComponentCount()>0 ) {
			// The launcher's bounds are used as coordinates in parent, so the popup's right edge
			// meets the launcher's right edge just below it. For example, launcher x=100,
			// width=40, popup width 120 gives x=20.
			popup.show( parent, launcher.getX()+launcher.getWidth()-popup.getPreferredSize().width, launcher.getY()+launcher.getHeight() );
			shown = true;
		}
		return shown;
	}

    /**
     * Created when the class is first loaded, on whatever thread triggers that load, and shared by
     * everything that uses SWT here.
     */
    private static Display display   = new Display();
    private static Shell shell = new Shell( display, SWT.ON_TOP );
    private static FontDialog fontDialog = null;

    public static FontDialog getFontDialog() {
        // Created on first request and reused after that, parented to the shared on-top shell.
        if ( fontDialog==null ) {
        	fontDialog = new FontDialog( shell, SWT.DIALOG_TRIM );
        }
        return fontDialog;
    }

    public static Display getSWTDisplay() {
    	return display;
    }

	private static OrdersFrame mainFrame = null;
    public static OrdersFrame getMainFrame() {
			return mainFrame;
		}
    public static void setMainFrame(OrdersFrame mainFrame) {
			ConsoleUtils.mainFrame = mainFrame;
		}
    
    /**
     * setMainFrame must have been called before this, or mainFrame is null and the call throws.
     */
    public static void showPrintPopup( JPopupMenu popup ) {
    	mainFrame.showPrintPopup( popup );
    }

    /**
     * Scales each factor by the ratio of the actual screen size to the reference size. For
     * example, reference width 1920, factor 0.5 on a 1280-pixel screen gives dw=1.5 and a width
     * factor of about 0.333. The result is {width, height}.
     */
    public static double[] calcScreenFactor(double screenWidth, double factorWidth, double screenHeight, double factorHeight) {

        double[] factors = {factorWidth, factorHeight};

        Toolkit   toolkit    = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();

        double dw = screenWidth/(double)screenSize.width;
        factors[0] = factorWidth/dw;
        
        double dh = screenHeight/(double)screenSize.height;
        factors[1] = factorHeight/dh;
        
        return factors;        
        
    }


	
	
	
}
