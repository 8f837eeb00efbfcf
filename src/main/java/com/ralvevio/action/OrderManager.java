/*
 * Keeps an in-memory cache of unshipped orders, keyed by order number in a sorted map. execute()
 * refills the cache through OrderDAO, and lookups by number, by position or for one line of an
 * order read from it. commitState writes an item or order back through the same DAO. The static
 * select methods bypass the cache: each creates its own DAO, loads orders with their item lines,
 * and returns them keyed by order number. They sort ascending or descending by a sort mode or the
 * SortOrder config property (default ASC).
 */
package com.ralvevio.action;

import com.ralvevio.console.actions.PlugInManager;
import com.ralvevio.core.ResultPage;
import com.ralvevio.dao.OrderDAO;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OrderManager {

    public static final String SORT_ASC = "ASC";
    public static final String SORT_DESC = "DESC";

    /**
     * Cache keyed by order number; the TreeMap keeps keys ascending, which getOrder and
     * getOrderFromLast index into.
     */
    private OrderDAO orderDao = new OrderDAO();
    private TreeMap<String, Order> orderMap = new TreeMap<String, Order>();
    private Map<String, Order> txn2orderMap = new HashMap<String, Order>();

    public OrderManager() {
    }

    public void execute() {

        // Both maps are emptied first so orders the DAO no longer returns vanish after a reload.
        orderMap.clear();
        txn2orderMap.clear();

        // Any failure while fetching is shown in the status bar. The map keeps whatever was added
        // before the failure, and the plug-in reset still runs.
        try {
            fetchUnshippedOrders();
        } catch (Exception ex) {
            AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
        }

        PlugInManager.getInstance().reset();

    }

    /**
     * Fetch complete unshipped orders
     */
    private void fetchUnshippedOrders() {
        List<Order> orders = orderDao.fetchUnshippedOrders();
        for (Order order : orders) {
            // if the order is not already loaded
            if (findOrder(order.getOrderNumber()) == null) {
                orderMap.put(order.getOrderNumber(), order);
            }
        }
    }

    public Collection<Order> getOrders() {
        Collection<Order> orders = null;
        // With SortOrder ASC (also the default) orders come from highest to lowest order number,
        // and lowest first for any other value. The collections are live views of orderMap, so a
        // reload or removeOrder shows through them.
        String sortmode = Config.getInstance().getProperty("SortOrder", SORT_ASC);
        if ( SORT_ASC.equalsIgnoreCase(sortmode) ) {
            orders = orderMap.descendingMap().values();
        } else {
            orders = orderMap.values();
        }
        return orders;
    }

    public Collection<Order> getOrders(String sortmode) {
        Collection<Order> orders = null;
        // Here ASC gives the lowest order number first, and any other mode the highest first.
        if ( SORT_ASC.equalsIgnoreCase(sortmode) ) {
            orders = orderMap.values();
        } else {
            orders = orderMap.descendingMap().values();
        }
        return orders;
    }

    public Iterator<Order> getOrderListIterator() {
        return getOrders().iterator();
    }

    public Order getOrder(int index) {
        Order order = null;
        // Ascending copy; an empty cache gives null, otherwise an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        List<Order> orderList = new ArrayList<Order>(orderMap.values());
        if (orderList.size() > 0) {
            order = orderList.get(index);
        }
        return order;
    }

    public Order getOrderFromLast(int index) {
        Order order = null;
        // Counts from the highest order number, so index 0 is the last order.
        List<Order> orderList = new ArrayList<Order>(orderMap.descendingMap().values());
        if (orderList.size() > 0) {
            order = orderList.get(index);
        }
        return order;
    }

    public Order findOrder(String id) {
        return orderMap.get(id);
    }

    public void removeOrder(String id) {
        orderMap.remove(id);
    }

    public Item findItem(String orderid, String itemid) {
        Item item = null;
        Order order = findOrder(orderid);
        if (order != null) {
            // setOrderLines keys lines by line number, so itemid is a line number; null comes back
            // if the order or the line is missing.
            item = (Item) order.getOrderLine(itemid);
        }
        return item;
    }

    public void commitState(Item item) {
        orderDao.update(item);
    }

    public void commitState(Order order) {
        orderDao.update(order);
    }

    public static Map<String, Order> selectOrders() {
        String sortmode = Config.getInstance().getProperty("SortOrder", SORT_ASC);
        return selectOrders(sortmode);
    }

    public static Map<String, Order> selectOrders(String sortmode) {
        return selectOrders(sortmode, null);
    }

    public static Map<String, Order> selectOrders(String[][] filter) {
        String sortmode = Config.getInstance().getProperty("SortOrder", SORT_ASC);
        return selectOrders(sortmode, filter);
    }

    public static Map<String, Order> selectOrders(String sortmode, String[][] filter) {
        TreeMap<String, Order> orders = new TreeMap<String, Order>();
        // Orders are fetched only when filter is null; any other filter returns an empty map.
        if (filter == null) {
            OrderDAO dao = new OrderDAO();
            Collection<Order> result = dao.fetchOrders();
            for (Order order : result) {
                order.setOrderLines(dao.fetchItems(order.getOrderId()));
                // Orders sharing a number replace each other, and the last one fetched stays.
                orders.put(order.getOrderNumber(), order);
            }
        }
        if ( !SORT_ASC.equalsIgnoreCase(sortmode) ) {
            // Any mode other than ASC returns a descending view of the same map.
            return orders.descendingMap();
        } else {
            return orders;
        }
    }

    public static ResultPage selectOrdersPage() {
        String sortmode = Config.getInstance().getProperty("SortOrder", SORT_ASC);
        return selectOrdersPage(sortmode);
    }

    public static ResultPage selectOrdersPage(String sortmode) {
        return selectOrdersPage(sortmode, null, 0, 0);
    }

    public static ResultPage selectOrdersPage(int[] filters) {
        String sortmode = Config.getInstance().getProperty("SortOrder", SORT_ASC);
        return selectOrdersPage(sortmode, filters, 0, 0);
    }

    public static ResultPage selectOrdersPage(String sortmode, int[] filters, int pageNumber, int pageSize) {

        TreeMap<String, Order> orders = new TreeMap<String, Order>();
        ResultPage page = new ResultPage(orders, 0);
        boolean descending = !SORT_ASC.equalsIgnoreCase(sortmode);

        OrderDAO dao = new OrderDAO();
        // The DAO gets the descending flag for its own paging. The orders are then re-keyed by
        // order number into a TreeMap, which replaces the collection the DAO put in the page.
        page = dao.fetchOrdersPage(filters, pageNumber, pageSize, descending);
        Collection<Order> result = (Collection<Order>) page.getResult();
        for (Order order : result) {
            order.setOrderLines(dao.fetchItems(order.getOrderId()));
            orders.put(order.getOrderNumber(), order);
        }

        if ( descending ) {
            page.setResult(orders.descendingMap());
        } else {
            page.setResult(orders);
        }
        return page;

    }

    public static Order selectOrder(String orderId) {
        Order order = null;
        // A null or empty id returns null without querying the DAO.
        if ( (orderId != null) && (orderId.length() > 0) ) {
            OrderDAO dao = new OrderDAO();
            order = dao.fetchOrder(orderId);
            if ( order != null ) {
                order.setOrderLines(dao.fetchItems(order.getOrderId()));
            }
        }
        return order;
    }

}
