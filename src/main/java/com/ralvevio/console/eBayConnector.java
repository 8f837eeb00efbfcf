/*
 * Plugs eBay order downloads into the console: it supplies a settings panel and actions, runs
 * downloads on a background timer or on demand, and tells registered listeners how many new orders
 * arrived. The constructor builds the settings action and panel first, then reads the saved
 * auto-run flag and interval, starts or cancels the timer and copies those values into the
 * checkbox and interval field. Swing events from the panel all come back to this object, routed by
 * action command in actionPerformed or through stateChanged and focusLost. Each download runs
 * eBaySynchTask, either on the timer's thread or on a new thread from synchronize. The shared
 * synchInProgress flag lets only one download run at a time, and the record count is updated under
 * the object's lock. Token and seller fields are filled from the user manager singleton after each
 * user refresh, token fetch or token reset.
 */
package com.ralvevio.console;

import com.ralvevio.action.User;
import com.ralvevio.action.UserToken;
import com.ralvevio.action.eBayAccountManager;
import com.ralvevio.action.eBayOrderManager;
import com.ralvevio.action.eBaySettings;
import com.ralvevio.action.eBayUserManager;
import com.ralvevio.console.actions.ConnectorListener;
import com.ralvevio.console.actions.ConnectorPlugIn;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.eBayUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class builds an eBay connector for the console.
 * 
 */
public class eBayConnector implements ConnectorPlugIn, ActionListener, ChangeListener, FocusListener {
    /**
     * Created when auto-run is switched on with a positive interval and null until then; once
     * cancelled it is kept rather than nulled, so a later setTimer call just cancels it again,
     * which Timer allows.
     */
    private Timer timer = null;
    /**
     * Set while a sync task runs. Both the timer and manual syncs check and set it in one step so
     * that only one download runs at a time.
     */
    private AtomicBoolean synchInProgress = new AtomicBoolean(false);

    /**
     * Command shared by the settings action and the manual sync action, which actionPerformed maps
     * to synchronize. Commands are compared with equalsIgnoreCase, so each must differ from the
     * others in more than letter case.
     */
    private static final String ACTION_SYNCH = "synchronize";
    private static final String ACTION_UPDATEUSER = "updateUser";
    /**
     * Platform key that getUser must match exactly, case included, for a user to be returned.
     */
    private static final String CONNECTOR_PLATFORM = "eBay";
    private static final String ACTION_RESETTOKEN = "resetToken";
    private static final String ACTION_FETCHTOKEN = "fetchToken";
    private static final String ACTION_SETINTERVAL = "setInterval";
    /**
     * Sent by the interval field when Enter is pressed in it; it only reveals the apply button,
     * and nothing is saved until ACTION_SETINTERVAL arrives.
     */
    private static final String ACTION_INTERVAL_CHANGED = "IntervalChanged";

    /**
     * Listeners told of each change to newRecCount, in the order they were added; a listener added
     * twice is notified twice, and removeListener drops only its first entry.
     */
    private List<ConnectorListener> listeners = new ArrayList<ConnectorListener>();
    /**
     * Running total of downloaded orders: each sync adds the number of orders its manager
     * returned, and setNewRecCount may overwrite it from outside.
     */
    private int newRecCount = 0;

    private JPanel settingsPanel;
    private Action settingsAction;
    private JButton updateIntervalBtn;
    private JButton updateSellerBtn;
    private JCheckBox autodownloadChk;
    private JLabel everyLbl;
    private JLabel sellerPostalLbl;
    private JLabel sellerCountryLbl;
    private JLabel sellerDetailsLbl;
    private JLabel minsLbl;
    private JLabel tokenNameLbl;
    private JLabel tokenDateLbl;
    private JLabel tokenExpiryLbl;
    private JLabel tokenDetailsLbl;
    private JLabel sellerNameLbl;
    private JLabel sellerStreet1Lbl;
    private JLabel sellerCityLbl;
    
    private JSeparator jSeparator1;
    /**
     * Holds the interval in minutes as typed; the text is parsed only when the apply button runs
     * setInterval.
     */
    private JTextField intervalTxt; // auto interval
    private JTextField tokenNameTxt;
    private JTextField tokenDateTxt;
    private JTextField tokenExpiryTxt;
    private JTextField sellerNameTxt;
    private JTextField sellerStreet1Txt;
    private JTextField sellerCityTxt;
    private JTextField sellerPostalTxt;
    private JTextField sellerCountryTxt;

    private JSeparator jSeparator2;
    private JTextField sellerStreet2Txt;
    private JLabel sellerStreet2Lbl;
    private JButton resetTokenBtn;
    private JTextField sellerStateTxt;
    private JLabel sellerStateLbl;
    /**
     * Hidden at start; shown only after a successful token reset, and hidden again once a fetch
     * gets past updateToken.
     */
    private JButton fetchTokenBtn;

    // eBay settings
    private int autorunInterval;
    /**
     * In-memory copies of the saved auto-run values; setAutoDownload and setInterval change them,
     * save them through settings and then reset the timer.
     */
    private boolean autorunEnabled;
    /**
     * Source and store of the auto-run flag and interval, read once in the constructor and written
     * on each change.
     */
    private eBaySettings settings = new eBaySettings();

    /**
     * The two builders must run before the timer and checkbox code: buildSettingsPanel creates the
     * checkbox and interval field that updateAutoSettings writes to, and it also fills the token
     * and seller fields from the user manager.
     */
    public eBayConnector() {
        buildSettingsAction();
        buildSettingsPanel();

        // Example: a saved flag of true and an interval of 15 start a timer whose first download
        // comes after one minute and then every 15 minutes; a flag of false or an interval of 0
        // leaves no timer running.
        autorunEnabled = settings.getAutoRun();
        autorunInterval = settings.getAutoRunInterval();
        setTimer(autorunEnabled, autorunInterval);
        // Selecting the checkbox here fires stateChanged, but setAutoDownload finds the flag
        // already equal to the checkbox and neither saves nor restarts the timer.
        updateAutoSettings();
    }

    /**
     * Pushes the in-memory auto-run values into the panel without touching the saved settings.
     */
    private void updateAutoSettings() {
        autodownloadChk.setSelected(autorunEnabled);
        intervalTxt.setText(String.valueOf(autorunInterval));
    }

    /**
     * Starts or stops periodic downloads; any earlier timer is cancelled first, so no more than
     * one schedule runs from this object.
     */
    private void setTimer(boolean runOn, int interval) {

        // A disabled flag or an interval of zero or less stops downloads instead of scheduling
        // them.
        if (runOn && interval > 0) {
            if (timer != null) {
                timer.cancel();
            }
            // A Timer cannot take new tasks after cancel, so a fresh one is built each time; its
            // worker thread is not a daemon.
            timer = new Timer();
            // The period is the interval in milliseconds: 10 minutes gives 10 * 60 * 1000 = 600000
            // ms, with the first run 60000 ms after scheduling.
            timer.schedule(new eBaySynchTask(), 60000, (interval * 60 * 1000)); // first execution in minute

        } else {
            // Cancelling lets a task that is already running finish, but stops any later runs.
            if (timer != null) {
                timer.cancel();
            }
        }

    }

    /**
     * Nothing to do here; all setup happens in the constructor.
     */
    @Override
    public void init() {
    }

    /**
     * An instance field initializer, so it is set before the constructor body runs, and
     * buildSettingsAction can read labels from it even though it appears after the constructor.
     */
    ResourceBundle screenLabels = eBayUtils.getScreenLabels();

    /**
     * Creates every panel control, sets texts from the label bundle, wires each control back to
     * this object, lays them out and finally loads the current user into the fields.
     */
    private void buildSettingsPanel() {

        autodownloadChk = new JCheckBox();
        everyLbl = new JLabel();
        intervalTxt = new JTextField();
        minsLbl = new JLabel();
        updateIntervalBtn = new JButton();
        tokenNameLbl = new JLabel();
        tokenNameTxt = new JTextField();
        tokenDateTxt = new JTextField();
        tokenDateLbl = new JLabel();
        tokenExpiryTxt = new JTextField();
        tokenExpiryLbl = new JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        tokenDetailsLbl = new JLabel();
        sellerNameLbl = new JLabel();
        sellerNameTxt = new JTextField();
        sellerStreet1Txt = new JTextField();
        sellerStreet1Lbl = new JLabel();
        sellerStreet2Txt = new JTextField();
        sellerStreet2Lbl = new JLabel();
        sellerCityTxt = new JTextField();
        sellerCityLbl = new JLabel();
        sellerStateTxt = new JTextField();
        sellerStateLbl = new JLabel();
        sellerPostalTxt = new JTextField();
        sellerPostalLbl = new JLabel();
        sellerCountryTxt = new JTextField();
        sellerCountryLbl = new JLabel();
        sellerDetailsLbl = new JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        updateSellerBtn = new JButton();
        resetTokenBtn = new JButton();
        fetchTokenBtn = new JButton();

        // The same bundle as screenLabels, fetched again under a local name.
        ResourceBundle resourceMap = eBayUtils.getScreenLabels();
        autodownloadChk.setText(resourceMap.getString("eBay.Settings.autodownload.text")); // NOI18N
        // Change events from the checkbox also arrive for other model changes such as press and
        // arm, not only selection; setAutoDownload filters them by comparing with the stored flag.
        autodownloadChk.addChangeListener(this);

        everyLbl.setText(resourceMap.getString("eBay.Settings.auto.every.text")); // NOI18N

        intervalTxt.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // Enter in the field reports this command and leaving it is caught by focusLost; both only
        // reveal the apply button.
        intervalTxt.setActionCommand(ACTION_INTERVAL_CHANGED);
        intervalTxt.addActionListener(this);
        intervalTxt.addFocusListener(this);

        minsLbl.setText(resourceMap.getString("eBay.Settings.auto.minutes.text")); // NOI18N

        updateIntervalBtn.setText(resourceMap.getString("eBay.Settings.updateInteral.text")); // NOI18N
        updateIntervalBtn.setActionCommand(ACTION_SETINTERVAL);
        updateIntervalBtn.addActionListener(this);
        // Hidden until the interval field is edited or left, so the saved interval changes only
        // through this button.
        updateIntervalBtn.setVisible(false);

        tokenNameLbl.setText(resourceMap.getString("eBay.Settings.TokenName.text")); // NOI18N

        // Token and seller fields are read-only; setUser fills the token name, expiry and seller
        // fields.
        tokenNameTxt.setEditable(false);

        tokenDateTxt.setEditable(false);

        tokenDateLbl.setText(resourceMap.getString("eBay.Settings.TokenDate.text")); // NOI18N

        tokenExpiryTxt.setEditable(false);

        tokenExpiryLbl.setText(resourceMap.getString("eBay.Settings.TokenExpiry.text")); // NOI18N

        tokenDetailsLbl.setText(resourceMap.getString("eBay.Settings.TokenDetails.text")); // NOI18N

        sellerNameLbl.setText(resourceMap.getString("eBay.Settings.SellerName.text")); // NOI18N

        sellerNameTxt.setEditable(false);

        sellerStreet1Txt.setEditable(false);

        sellerStreet1Lbl.setText(resourceMap.getString("eBay.Settings.SellerStreet1.text")); // NOI18N

        sellerStreet2Txt.setEditable(false);

        sellerStreet2Lbl.setText(resourceMap.getString("eBay.Settings.SellerStreet2.text")); // NOI18N

        sellerCityTxt.setEditable(false);

        sellerCityLbl.setText(resourceMap.getString("eBay.Settings.SellerCity.text")); // NOI18N

        sellerStateTxt.setEditable(false);

        sellerStateLbl.setText(resourceMap.getString("eBay.Settings.SellerStateOrProvince.text")); // NOI18N

        sellerPostalTxt.setEditable(false);

        sellerPostalLbl.setText(resourceMap.getString("eBay.Settings.SellerPostal.text")); // NOI18N

        sellerCountryTxt.setEditable(false);

        sellerCountryLbl.setText(resourceMap.getString("eBay.Settings.SellerCountry.text")); // NOI18N

        sellerDetailsLbl.setText(resourceMap.getString("eBay.Settings.SellerDetails.text")); // NOI18N

        updateSellerBtn.setText(resourceMap.getString("eBay.Settings.updateSeller.text")); // NOI18N
        updateSellerBtn.addActionListener(this);
        // The seller button's command is switched between update-user and fetch-token by
        // resetToken and fetchToken, so its effect depends on the token state.
        updateSellerBtn.setActionCommand(ACTION_UPDATEUSER);

        resetTokenBtn.setText(resourceMap.getString("eBay.Settings.resetToken.text")); // NOI18N
        resetTokenBtn.addActionListener(this);
        resetTokenBtn.setActionCommand(ACTION_RESETTOKEN);

        fetchTokenBtn.setText(resourceMap.getString("eBay.Settings.fetchToken.text")); // NOI18N
        fetchTokenBtn.addActionListener(this);
        fetchTokenBtn.setActionCommand(ACTION_FETCHTOKEN);
        // The fetch button starts hidden; resetToken shows it after the old token is cleared.
        fetchTokenBtn.setVisible(false);

        // GroupLayout is bound to the panel it lays out, so the panel is created here and the
        // layout is attached before groups are added.
        settingsPanel = new JPanel();
        GroupLayout layout = new GroupLayout(settingsPanel);
        settingsPanel.setLayout(layout);

        // Horizontal layout: the auto-download and token controls sit on the left, a fixed
        // 159-pixel gap separates them from the seller labels and 198-pixel seller fields on the
        // right, and the seller heading and its separator are placed at a fixed 299-pixel offset.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(24, 24, 24)
                                        .addComponent(autodownloadChk))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(72, 72, 72)
                                                        .addComponent(everyLbl)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(intervalTxt,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                29, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(minsLbl)
                                                        .addComponent(updateIntervalBtn))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .addComponent(tokenDetailsLbl)
                                                        .addGap(24, 24, 24)
                                                        .addComponent(resetTokenBtn)
                                                        .addComponent(fetchTokenBtn)))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)))
                        .addGap(159, 159, 159)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup()
                                                        .addComponent(sellerNameLbl)
                                                        .addGap(18, 18, 18))
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup()
                                                        .addComponent(sellerCityLbl)
                                                        .addGap(18, 18, 18))
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup()
                                                        .addComponent(sellerStateLbl)
                                                        .addGap(18, 18, 18))
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup()
                                                        .addComponent(sellerStreet1Lbl)
                                                        .addGap(18, 18, 18))
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup()
                                                        .addComponent(sellerStreet2Lbl)
                                                        .addGap(18, 18, 18))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(sellerPostalLbl)
                                                        .addGap(18, 18, 18))
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup()
                                                        .addComponent(sellerCountryLbl)
                                                        .addGap(18, 18, 18)))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(sellerNameTxt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerStreet1Txt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerStreet2Txt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerCityTxt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerStateTxt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerPostalTxt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerCountryTxt,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                                .addComponent(updateSellerBtn,
                                        GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(68, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(jSeparator1, GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(tokenNameLbl)
                                                .addComponent(tokenExpiryLbl))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(tokenExpiryTxt,
                                                        GroupLayout.Alignment.TRAILING,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        150, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(tokenNameTxt,
                                                        GroupLayout.Alignment.TRAILING,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        150, GroupLayout.PREFERRED_SIZE))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
                                164, Short.MAX_VALUE)
                        .addGap(156, 156, 156))
                .addGroup(layout.createSequentialGroup()
                        .addGap(299, 299, 299)
                        .addComponent(sellerDetailsLbl)
                        .addContainerGap(278, Short.MAX_VALUE))
                .addGroup(layout.createSequentialGroup()
                        .addGap(299, 299, 299)
                        .addComponent(jSeparator2,
                                GroupLayout.DEFAULT_SIZE,
                                555, Short.MAX_VALUE)
                        .addContainerGap(278, Short.MAX_VALUE)));

        // Vertical layout: rows share baselines, so the auto-download checkbox lines up with the
        // seller heading and update button, the interval row with the seller name, and the token
        // block runs beside the street 2 to country rows.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(36, 36, 36)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(autodownloadChk)
                                .addComponent(sellerDetailsLbl)
                                .addComponent(updateSellerBtn))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSeparator2,
                                GroupLayout.PREFERRED_SIZE,
                                2, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(everyLbl)
                                .addComponent(intervalTxt,
                                        GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addComponent(sellerNameLbl)
                                .addComponent(sellerNameTxt,
                                        GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addComponent(minsLbl)
                                .addComponent(updateIntervalBtn))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(sellerStreet1Lbl)
                                .addComponent(sellerStreet1Txt,
                                        GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(tokenDetailsLbl)
                                                .addComponent(resetTokenBtn,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE)
                                                .addComponent(fetchTokenBtn,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jSeparator1,
                                                GroupLayout.PREFERRED_SIZE,
                                                2, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(tokenNameLbl)
                                                .addComponent(tokenNameTxt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(tokenExpiryLbl)
                                                .addComponent(tokenExpiryTxt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE)))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(sellerStreet2Lbl)
                                                .addComponent(sellerStreet2Txt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(sellerCityLbl)
                                                .addComponent(sellerCityTxt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(sellerStateLbl)
                                                .addComponent(sellerStateTxt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(sellerPostalLbl)
                                                .addComponent(sellerPostalTxt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(sellerCountryLbl)
                                                .addComponent(sellerCountryTxt,
                                                        GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))))
                        .addContainerGap(56, Short.MAX_VALUE)));
        // Needs every text field created above; its result is ignored here, and with no token the
        // expiry field stays empty.
        setUser();

    }

    /**
     * All three strings come from the label bundle, and the icon key is resolved through this
     * class's getResource. The action is given ACTION_SYNCH and this object as its listener.
     */
    private void buildSettingsAction() {
        String text = screenLabels.getString("ebay.SettingsPanel.text");
        String icon = screenLabels.getString("ebay.SettingsPanel.icon");
        String tooltip = screenLabels.getString("ebay.SettingsPanel.tooltip");
        settingsAction = ConsoleUtils.buildAction(text, this.getClass().getResource(icon), tooltip, ACTION_SYNCH,
                this);
    }

    /**
     * This connector has no main panel, panel action or print action; callers get null from these
     * three getters.
     */
    @Override
    public JPanel getPanel() {
        return null;
    }

    @Override
    public Action getPanelAction() {
        return null;
    }

    @Override
    public Action getPrintAction() {
        return null;
    }

    @Override
    public Action getSettingsAction() {
        return settingsAction;
    }

    @Override
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    /**
     * Builds a new Action on every call rather than caching one, so two calls give two distinct
     * actions with the same sync command.
     */
    @Override
    public Action getManualSynchAction() {
        String text = screenLabels.getString("ebay.ManualSynchCmd.text");
        String icon = screenLabels.getString("ebay.ManualSynchCmd.icon");
        String tooltip = screenLabels.getString("ebay.ManualSynchCmd.tooltip");
        return ConsoleUtils.buildAction(text, this.getClass().getResource(icon), tooltip, ACTION_SYNCH, this);
    }

    /**
     * Synchronized on this object, the same lock the sync task takes around its read, add and
     * write, so counts from overlapping callers are not lost. Listeners run on the caller's
     * thread, which for downloads is the timer thread or a thread from synchronize, not the Swing
     * event thread.
     */
    @Override
    public synchronized void setNewRecCount(int newRecCount) {
        this.newRecCount = newRecCount;
        for (ConnectorListener l : listeners) {
            l.recordCountChanged(newRecCount);
        }
    }

    @Override
    public int getNewRecCount() {
        return newRecCount;
    }

    /**
     * Runs the task on a new thread so the caller, the Swing event thread when reached from
     * actionPerformed, is not blocked. If a download is already running, the new task returns at
     * once without downloading.
     */
    @Override
    public void synchronize() {
        Thread t = new Thread(new eBaySynchTask());
        t.start();
    }

    /**
     * Routes every button, field and action command from this connector; an unknown command does
     * nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equalsIgnoreCase(ACTION_SYNCH)) {
            synchronize();
        } else if (e.getActionCommand().equalsIgnoreCase(ACTION_UPDATEUSER)) {
            updateUser();
        } else if (e.getActionCommand().equalsIgnoreCase(ACTION_RESETTOKEN)) {
            resetToken();
        } else if (e.getActionCommand().equalsIgnoreCase(ACTION_FETCHTOKEN)) {
            fetchToken();
        } else if (e.getActionCommand().equalsIgnoreCase(ACTION_INTERVAL_CHANGED)) {
            // Only reveals the apply button; the typed value is parsed later by setInterval.
            updateIntervalBtn.setVisible(true);
        } else if (e.getActionCommand().equalsIgnoreCase(ACTION_SETINTERVAL)) {
            setInterval();
        }
    }

    /**
     * Parses the typed minutes, enforces the lower bound, saves the value and restarts or stops
     * the timer. Examples: "3" or "-2" become 5 with a notice, "0" turns periodic downloads off,
     * and "abc" fails to parse, so 0 is kept and downloads also stop.
     */
    private void setInterval() {
        // Reset first so that a failed parse leaves 0, which setTimer treats as off.
        autorunInterval = 0;
        try {
            autorunInterval = Integer.parseInt(intervalTxt.getText());
        } catch (Exception ex) {
        }

        // Zero passes through as the off value; any other value under 5, negatives included, is
        // raised to 5.
        if (autorunInterval != 0 && autorunInterval < 5) {
            autorunInterval = 5;
            intervalTxt.setText("5");
            // The minimum, 5, is passed as the MessageFormat argument for the label text.
            JOptionPane.showMessageDialog(this.getSettingsPanel(), MessageFormat.format(screenLabels
                    .getString("eBay.Settings.auto.minimum.text"), 5));
        }
        settings.saveAutoRunInterval(autorunInterval);
        // Uses the current enabled flag, so a new interval takes effect at once only when
        // auto-download is on; otherwise it is just stored for later.
        setTimer(autorunEnabled, autorunInterval);
        // Hidden again until the next edit.
        updateIntervalBtn.setVisible(false);
    }

    @Override
    public void focusGained(FocusEvent e) {
        
    }

    /**
     * Leaving the interval field counts as an edit even if the text is unchanged, so the apply
     * button appears.
     */
    @Override
    public void focusLost(FocusEvent e) {
        if(e.getSource().equals(intervalTxt)){
            updateIntervalBtn.setVisible(true);
        }
    }

    /**
     * Checkbox change events come here; events from other sources are ignored.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (e.getSource().equals(autodownloadChk)) {
            setAutoDownload();
        }
    }

    /**
     * The comparison keeps press, arm and programmatic events that do not change the selection
     * from saving again or rebuilding the timer. Only a real toggle saves the flag and starts or
     * stops the timer with the current interval.
     */
    private void setAutoDownload() {
        if (autorunEnabled != autodownloadChk.isSelected()) {
            autorunEnabled = autodownloadChk.isSelected();
            settings.saveAutoRun(autorunEnabled);
            setTimer(autorunEnabled, autorunInterval);
        }
    }

    /**
     * Gets a new token, swaps the fetch button for the reset button, then reloads the seller. The
     * swap happens only if updateToken returns normally, and after that it stands even if the
     * seller reload reports no token.
     */
    private void fetchToken() {
        try {
            // get token
            eBayAccountManager.getInstance().updateToken();

            // process screen
            fetchTokenBtn.setVisible(false);
            resetTokenBtn.setVisible(true);

            // get seller
            boolean success = updateUser();
            if (success) {
                // A usable token is back, so the seller button returns to refreshing the user
                // instead of fetching a token.
                updateSellerBtn.setActionCommand(ACTION_UPDATEUSER);
            }

        } catch (Exception ex) {
            // Any failure, from the token call or the user reload, is shown in the status bar's
            // first message slot and leaves the buttons as they were at that point.
            AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
        }
    }

    /**
     * Runs the token reset through MiniResetTokenWiz(false). Only when it reports success does the
     * panel switch to fetch mode: the reset button hides, the fetch button shows and the seller
     * button is pointed at fetch token.
     */
    public void resetToken() {
        boolean success = new MiniResetTokenWiz(false).resetToken();
        if (success) {
            resetTokenBtn.setVisible(false);
            updateSellerBtn.setActionCommand(ACTION_FETCHTOKEN);
            fetchTokenBtn.setVisible(true);
            // The cached user is cleared before updateUser, so the fields are refreshed from the
            // manager after the reset rather than keeping the old seller data.
            eBayUserManager.getInstance().resetUser();
            updateUser();
        }
    }

    /**
     * Asks the user manager to run its request, then copies the result into the fields; returns
     * true only when the manager holds a token with a non-empty string.
     */
    public boolean updateUser() {
        boolean success = false;
        eBayUserManager.getInstance().execute();
        success = setUser();
        return success;
    }

    /**
     * Writes the manager's cached user and token into the panel fields without a new request. A
     * null token leaves the expiry text as it was and returns false, and a token whose string is
     * null or empty also returns false.
     */
    private boolean setUser() {
        boolean success = false;
        eBayUserManager manager = eBayUserManager.getInstance();
        User user = manager.getUser();
        tokenNameTxt.setText(user.getUserId());
        sellerNameTxt.setText(user.getName());
        sellerStreet1Txt.setText(user.getStreet1());
        sellerStreet2Txt.setText(user.getStreet2());
        sellerCityTxt.setText(user.getCity());
        sellerStateTxt.setText(user.getState());
        sellerPostalTxt.setText(user.getPostalCode());
        sellerCountryTxt.setText(user.getCountry());
        UserToken token = manager.getUserToken();
        if (token != null) {
            tokenExpiryTxt.setText(AppUtils.getDisplayDateString(token.getExpiry()));
            success = token.getToken() != null && token.getToken().length() > 0;
        }
        return success;
    }

    /**
     * Listeners are kept in a plain list; the same listener can be added more than once.
     */
    @Override
    public void addListener(ConnectorListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(ConnectorListener l) {
        listeners.remove(l);
    }

    /**
     * Returns the live list, so changes made through it affect which listeners setNewRecCount
     * notifies.
     */
    public List<ConnectorListener> getListeners() {
        return listeners;
    }

    /**
     * Returns the eBay user manager's user only for the exact platform name "eBay"; any other
     * name, or null, gives null.
     */
    @Override
    public User getUser(String platform) {
        User user = null;
        if (CONNECTOR_PLATFORM.equals(platform)) {
            user = eBayUserManager.getInstance().getUser();
        }
        return user;
    }

    /**
     * A download job used both by the timer and by synchronize, which runs it as a plain Runnable.
     * Every instance shares synchInProgress on the outer object, so a run that finds the flag set
     * returns at once and is skipped, not queued.
     */
    private class eBaySynchTask extends TimerTask {

        @Override
        public void run() {
            // check for currently running task and set running, in one step
            if (synchInProgress.compareAndSet(false, true)) {
                // The start message goes to the status bar's third slot; the finish message below
                // replaces it.
                AppUtils.getStatusBar().setMsg3(screenLabels.getString("eBay.download.start.text"));

                // A new order manager per run, so the orders and error state come only from this
                // download.
                eBayOrderManager manager = new eBayOrderManager();
                manager.execute();
                // Locks the same monitor as setNewRecCount, so reading, adding and writing the
                // count happen as one step. Example: a count of 4 and 3 new orders give 7, and
                // listeners are told 7.
                synchronized (eBayConnector.this) {
                    setNewRecCount(getNewRecCount() + manager.getOrders().size());
                }

                // set waiting
                synchInProgress.set(false);

                // The flag is already cleared before this message is built, so another download
                // may start while it is being written.
                String msg = "";
                // The message reports errors if the manager flagged any, otherwise the
                // last-download text, and the current time is appended to it.
                if (manager.isErrors()) {
                    msg = screenLabels.getString("eBay.download.errors.text");
                } else {
                    msg = screenLabels.getString("eBay.download.last.text");
                }

                AppUtils.getStatusBar().setMsg3(msg + " " + AppUtils.getDisplayTimeString(new Date()));

            }
        }
    }
}
