/*
 * Swing panel that lists orders a page at a time in a table and prints invoices and shipping
 * labels for them. The period and status filters and the page combo feed refreshOrderTable. That
 * method asks OrderManager for one page and rebuilds both the table rows and the page combo from
 * the returned ResultPage. Each order yields one order row followed by one row per order line, and
 * every row keeps the order ID in its last column, so getSelectedOrder can reload the full Order
 * for printing. actionPerformed is the single listener for the filter controls, the search button
 * and the print commands.
 */
package com.ralvevio.console;

import com.ralvevio.action.InvoiceManager;
import com.ralvevio.action.Item;
import com.ralvevio.action.Order;
import com.ralvevio.action.OrderManager;
import com.ralvevio.core.ReportGenerator;
import com.ralvevio.core.ResultPage;
import com.ralvevio.report.Invoice;
import com.ralvevio.report.ShippingLabel;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.TableModel;

public class OrdersPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Passed as the page size to selectOrdersPage; each returned order also adds rows for its
     * lines, so the table's row count is not bounded by this value.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Index of the last table column, which holds the order ID in both order rows and line rows;
     * getSelectedOrder reads it from the model.
     */
    private static final int COL_ORDERID = 6;

    public static final String ACTION_PRINT_POPUP = "printPopup";

    // table columns
    private static final int COL_SELECTED = 0;

    private Config config = Config.getInstance();
    private ResourceBundle resourceMap = AppUtils.getScreenLabels();

    private JTable ordersTable;
    /**
     * Orders of the current page as taken from ResultPage.getResult(); replaced on every refresh.
     */
    private Map<String, Order> orders;
    private JComboBox filterPage;
    private JComboBox filterStatus;
    private JComboBox filterPeriod;
    private JButton filterSearch;
    private JPanel filterPane;
    private JLabel pageItems;

    private boolean isInitialized;
    /**
     * True while refreshOrderTable repopulates filterPage. The combo fires action events as items
     * are removed, added and selected, and this flag stops those events from starting another
     * refresh.
     */
    private boolean filterPageIsEditing;
    /**
     * Last page fetched; it stays an empty ResultPage until the first refresh.
     */
    private ResultPage page = new ResultPage();

    private JPopupMenu printPopupMenu;

    public OrdersPanel() {
        initComponents();
    }

    private void initComponents() {
        // Model creation, column setup and column sizing are all delegated to OrderTableModel.
        OrderTableModel ordersModel = OrderTableModel.createTableModel();
        ordersTable = new JTable(ordersModel);
        OrderTableModel.initTable(ordersTable, false);
        OrderTableModel.resizeOrderViewTable(ordersTable);
        JScrollPane ordersView = new JScrollPane(ordersTable);

        pageItems = new JLabel();
        pageItems.setFont(new Font(pageItems.getFont().getFontName(), Font.BOLD, 14));

        // Holds a single "Page 1" entry until the first refresh rebuilds it from the page count;
        // its action command makes actionPerformed load the chosen page.
        filterPage = new JComboBox();
        filterPage.addItem("Page 1");
        filterPage.setActionCommand("filterPage");
        filterPage.addActionListener(this);

        // The selected index of this combo, not its text, is what gets sent as the status filter.
        filterStatus = new JComboBox();
        filterStatus.addItem("All");
        filterStatus.addItem("Awaiting Postage");
        filterStatus.addItem("Paid & Dispatched");

        // Period choices are today, yesterday, the current month, the two months before it, and
        // all. Month names are short forms in the default locale, computed once when the panel is
        // built.
        filterPeriod = new JComboBox();
        filterPeriod.addItem("Today");
        filterPeriod.addItem("Yesterday");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        String month = calendar.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.SHORT,
                Locale.getDefault());
        filterPeriod.addItem(new StringBuilder("Current month (").append(month).append(")").toString());
        // Calendar.add rolls the year back as needed, so a panel built in January lists Dec and
        // then Nov after the current month.
        calendar.add(java.util.Calendar.MONTH, -1);
        month = calendar.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.SHORT, Locale.getDefault());
        filterPeriod.addItem(month);
        calendar.add(Calendar.MONTH, -1);
        month = calendar.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.SHORT, Locale.getDefault());
        filterPeriod.addItem(month);
        filterPeriod.addItem("All");

        filterSearch = new JButton();
        filterSearch.setText(resourceMap.getString("filterSearch.text"));
        filterSearch.setActionCommand("search");
        filterSearch.addActionListener(this);

        filterPane = new JPanel();
        filterPane.add(pageItems);
        filterPane.add(filterPage);
        filterPane.add(filterStatus);
        filterPane.add(filterPeriod);
        filterPane.add(filterSearch);

        // One column: the filter bar sits above the scrolling table, and the table takes all spare
        // height, with 600 as its preferred height.
        GroupLayout mainPanelLayout = new GroupLayout(this);
        this.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(mainPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(filterPane).addComponent(ordersView));
        mainPanelLayout.setVerticalGroup(mainPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout
                        .createSequentialGroup()
                        .addComponent(filterPane)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(ordersView, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE).addContainerGap()));
    }

    public void init() {
        if (!isInitialized) {
            isInitialized = true;
        }
    }

    /**
     * Clears the table and reloads the page selected in filterPage with the current filters; a new
     * search resets filterPage to index 0 before calling this.
     */
    private void refreshOrderTable() {
        filterPageIsEditing = true;
        OrderTableModel ordersModel = (OrderTableModel) ordersTable.getModel();
        ordersModel.setRowCount(0);
        // Filters are sent as combo indexes shifted by fixed offsets, so "Yesterday" (index 1)
        // goes as 101 and "Paid & Dispatched" (index 2) goes as 202.
        int[] filters = new int[2];
        filters[0] = filterPeriod.getSelectedIndex() + 100;
        filters[1] = filterStatus.getSelectedIndex() + 200;
        // Orders are requested with "DESC". The page number is 1-based, so combo index 0 asks for
        // page 1.
        page = OrderManager.selectOrdersPage("DESC", filters, filterPage.getSelectedIndex() + 1, PAGE_SIZE);
        // The page combo is rebuilt to match the total: 3 pages gives Page 1 to Page 3, and 0 or 1
        // pages leaves only Page 1.
        filterPage.removeAllItems();
        filterPage.addItem("Page 1");
        for (int i = 1; i < page.getTotalPages(); i++) {
            filterPage.addItem(new StringBuilder("Page ").append(i + 1).toString());
        }
        // Re-selects the page actually returned (1-based), because rebuilding the combo reset its
        // selection.
        if (page.getPage() > 0) {
            filterPage.setSelectedIndex(page.getPage() - 1);
        }
        // The page result is cast to a map of orders keyed by string; only its values are shown,
        // in the map's own iteration order.
        orders = (Map<String, Order>) page.getResult();
        Collection<Order> orderList = orders.values();
        // Range label: a start of 26 with 25 orders on the page and 60 in total reads "26 - 50 of
        // 60".
        pageItems.setText(new StringBuilder(String.valueOf(page.getStart())).append(" - ")
                .append(page.getStart() + orderList.size() - 1).append(" of ")
                .append(page.getTotalCount()).toString());

        for (Order order : orderList) {
            String orderNumber = order.getOrderNumber();
            String statusHtml = order.getStatus();
            // A status with a mapped image shows as a 45x32 HTML image; otherwise the raw status
            // text appears.
            String uri = AppUtils.getImage4Key(order.getStatus());
            if (uri != null) {
                statusHtml = new StringBuilder("<html><img width='45' height='32' src='").append(uri)
                        .append("'/></html>").toString();
            }
            // Totals use the configured number format, default #,##0.00, so 1234.5 renders as
            // 1,234.50. The symbol is looked up in config by the shipping currency code and is
            // blank when none is configured.
            String pattern = config.getProperty("com.ralvevio.connect.Invoice.numberformat", "#,##0.00");
            DecimalFormat amountFormatter = new DecimalFormat(pattern);
            String total = amountFormatter.format(order.getTotalAmount());
            String ccySymbol = config.getProperty(order.getShippingCcy(), "");

            // Order row columns are the selection flag, order number, buyer email and date on two
            // lines, symbol plus total, an empty quantity, status and order ID.
            Object[] rowdata = new Object[] {
                    Boolean.FALSE, orderNumber,
                    new StringBuilder("<html>").append(order.getBuyerEmailId()).append("<br/>")
                            .append(AppUtils.getDisplayDateString(order.getTimestamp())).append("</html>").toString(),
                    new StringBuilder(String.valueOf(ccySymbol)).append(total).toString(), "", statusHtml,
                    order.getOrderId() };

            ordersModel.addRow(rowdata);

            List<Item> lines = order.getOrderLines();
            for (Item line : lines) {
                String lineNumber = line.getLineNumber();
                // A line whose number equals the order number shows no number; any other number is
                // followed by two non-breaking spaces before the item ID.
                if (lineNumber.equals(orderNumber)) {
                    lineNumber = "";
                } else {
                    lineNumber = new StringBuilder(String.valueOf(lineNumber)).append("&nbsp;&nbsp;").toString();
                }
                // Listing type is shown as an inline image when one is mapped to it, else as plain
                // text.
                String listingImage = AppUtils.getImage4Key(line.getListingType());
                if (listingImage == null) {
                    listingImage = line.getListingType();
                } else {
                    listingImage = new StringBuilder("<img src='").append(listingImage).append("'/>").toString();
                }
                statusHtml = line.getStatus();

                // The line's status image is resolved from the whole line rather than from its
                // status string.
                uri = AppUtils.getStatusImage(line);

                if (uri != null) {
                    statusHtml = new StringBuilder("<html><img width='45' height='32' src='").append(uri)
                            .append("'/></html>").toString();
                }

                // Description cell: the line detail goes on the first row, then the line number,
                // the item ID in parentheses and the listing type on the second, all indented.
                StringBuffer descHtml = new StringBuffer(new StringBuilder("<html>&nbsp;&nbsp;")
                        .append(line.getDetail()).append("<br/>").toString());
                descHtml.append(new StringBuilder("&nbsp;&nbsp;").append(lineNumber).append("(")
                        .append(line.getItemId()).append(")&nbsp;&nbsp;").toString());
                descHtml.append(listingImage);
                descHtml.append("</html>");
                // The line amount is shown without the number format used for the order total,
                // with the symbol looked up by the line's own currency.
                String lineCcy = config.getProperty(line.getAmountCcy(), "");
                // line rows carry no selection value
                Object[] lineRowData = new Object[] { null, "", descHtml.toString(),
                        new StringBuilder(String.valueOf(lineCcy)).append(line.getAmount()).toString(), line.getQty(),
                        statusHtml, order.getOrderId() };

                ordersModel.addRow(lineRowData);
            }
        }
        ordersTable.revalidate();
        // Cleared only after the combo rebuild and table fill, so every selection event fired
        // during the rebuild is ignored.
        filterPageIsEditing = false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every command first clears the status bar, so messages from an earlier action do not
        // linger.
        AppUtils.getStatusBar().clear();
        // A new search always starts again from page 1.
        if ("search".equals(e.getActionCommand())) {
            if (filterPage.getItemCount() > 0)
                filterPage.setSelectedIndex(0);
            refreshOrderTable();

        } else if ("filterPage".equals(e.getActionCommand())) {
            // Skips the events the combo fires while refreshOrderTable is rebuilding it.
            if (!filterPageIsEditing)
                refreshOrderTable();

        } else if (ACTION_PRINT_POPUP.equals(e.getActionCommand())) {
            printPopup();

        } else if ("printInvoice".equals(e.getActionCommand())) {
            printInvoice();

        } else if ("printLabel".equals(e.getActionCommand())) {
            printLabel();

        } else if ("printBatchLabel".equals(e.getActionCommand())) {
            printBatchLabel();
        }
    }

    private JPopupMenu buildPopup(String key, String action) {
        return ConsoleUtils.buildPopup(key, action, this);
    }

    /**
     * The popup is built once, with this panel as its listener, and reused on later calls.
     */
    private void printPopup() {
        if (printPopupMenu == null) {
            printPopupMenu = buildPopup("printOrderMenu", null);
        }
        ConsoleUtils.showPrintPopup(printPopupMenu);
    }

    /**
     * Reloads the order for every row ticked in the selection column and sends the list to
     * BatchLabels; when nothing is ticked it shows the print.nothing message instead.
     */
    private void printBatchLabel() {
        List<Order> orderBatch = new ArrayList<Order>();
        int count = ordersTable.getRowCount();
        Object value;
        for (int i = 0; i < count; i++) {
            // Order rows hold a Boolean in the selection column and line rows hold null, so only
            // order rows can be collected here.
            value = ordersTable.getValueAt(i, COL_SELECTED);
            if (value instanceof Boolean) {
                if ((Boolean) value) {
                    // Each order is reloaded through OrderManager by its ID; a null result is left
                    // out of the batch.
                    Order order = getSelectedOrder(i);
                    if (order != null) {
                        orderBatch.add(order);
                    }
                }
            }
        }
        if (orderBatch.size() > 0) {
            BatchLabels.print(orderBatch);

        } else {
            AppUtils.getStatusBar().setMsg1(AppUtils.getScreenLabels().getString("print.nothing.text"));
        }
    }

    /**
     * Builds the label from the order on the selected row; with no selection or no order ID, label
     * remains null when handed to ReportGenerator with the label printer ID.
     */
    private void printLabel() {
        ShippingLabel label = null;
        Order order = getSelectedOrder();
        if (order != null) {
            label = InvoiceManager.getShippingLabel(order);
        }
        ReportGenerator.generate(label, PrintDialog.ID_PSPEX_LABEL);
    }

    private Order getSelectedOrder() {
        return getSelectedOrder(ordersTable.getSelectedRow());
    }

    /**
     * Row -1 (no selection) or an empty order-ID cell yields null. A line row resolves to its
     * parent order because it carries the same ID.
     */
    private Order getSelectedOrder(int row) {
        Order order = null;
        if (row >= 0) {
            TableModel model = ordersTable.getModel();
            String orderId = (String) model.getValueAt(row, COL_ORDERID);
            if (orderId != null && orderId.length() > 0) {
                order = OrderManager.selectOrder(orderId);
            }
        }
        return order;
    }

    private void printInvoice() {
        ReportGenerator.generate(prepareInvoice(), PrintDialog.ID_PSPEX_INVOICE);
    }

    /**
     * An order without an invoice time gets one through InvoiceManager first, and the invoice is
     * then built from that order.
     */
    private Invoice prepareInvoice() {
        Invoice invoice = null;
        Order order = getSelectedOrder();
        if (order != null) {
            if (order.getInvoiceTime() == null || order.getInvoiceTime().length() == 0) {
                InvoiceManager.setInvoiceTime(order);
            }
            invoice = InvoiceManager.getInvoice(order);
        }
        return invoice;
    }
}
