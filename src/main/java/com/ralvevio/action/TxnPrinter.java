/*
 * Prints each transaction from a seller-transactions response as a separate document through an
 * XSL-FO template. getInstance builds the single listener, takes the template path from Config and
 * subscribes it under GetSellerTransactions.PUBLISHER_ID, and execute issues that call. newFeed
 * hands each message to a new TxnPrinter with the same template path. That printer's run splits
 * the response Document, adds the timestamp and GetItem details to each transaction, echoes the
 * result to standard output and sends it to PrintService.
 */
package com.ralvevio.action;

import com.ralvevio.connect.GetItem;
import com.ralvevio.connect.GetSellerTransactions;
import com.ralvevio.core.ActionDirectory;
import com.ralvevio.core.ActionListener;
import com.ralvevio.core.PrintService;
import com.ralvevio.core.RequestHandler;
import com.ralvevio.core.RequestHandlerFactory;
import com.ralvevio.util.Config;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TxnPrinter implements ActionListener, Runnable {

    private String xslTemplateLocation;
    private static TxnPrinter me;
    private Object msg;
        
    private TxnPrinter() {}
    
    public static TxnPrinter getInstance() {
        if(me == null) {
            // Subscribing only when the instance is created keeps repeated getInstance calls from
            // registering the listener again.
            me = new TxnPrinter();
            me.setXslTemplateLocation(Config.getInstance().getProperty("com.ralvevio.action.TxnPrinter.template", "resources/PrintTxn-fo.xsl"));
            ActionDirectory.getInstance().subscribe(GetSellerTransactions.PUBLISHER_ID, me);
        }
        return me;
    }
    
    public void execute() throws TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
        GetSellerTransactions call = new GetSellerTransactions();
        call.execute();
    }    

    @Override
    public void newFeed(String id, Object msg) {
        TxnPrinter job = new TxnPrinter();
        job.setXslTemplateLocation(this.getXslTemplateLocation());
        job.msg = msg;
        Thread t = new Thread(job); 
        // run() executes on the calling thread, so newFeed returns only after every transaction
        // has been printed, and a failure reaches the caller of the call that published the feed.
        t.run();
    }
    
    @Override
    public void run() {
        // Only a job built by newFeed carries a message, so run on the singleton returns at once.
        if(msg == null)
            return;

        try {
            RequestHandler xmlHandler = RequestHandlerFactory.getInstance().newXMLRequestHandler();
            Document xmlDoc = (Document)msg;
            NodeList list = xmlDoc.getElementsByTagName("Transaction");
            int listSize = list.getLength();
            for(int i = 0; i < listSize; i++) {
                Document doc = xmlHandler.getDocBuilder().newDocument();
                Node txn = doc.importNode(list.item(i), true);
                // Every transaction document gets a copy of the response's first Timestamp.
                Node ts = xmlDoc.getElementsByTagName("Timestamp").item(0);
                txn.appendChild(doc.importNode(ts, true));
                
                // Takes the i-th ItemID of the whole response, which relies on ItemID elements
                // appearing once per Transaction and in the same order. Its first child is the id
                // text.
                String itemId = xmlDoc.getElementsByTagName("ItemID").item(i).getChildNodes().item(0).getNodeValue();
                GetItem cmd = new GetItem();
                cmd.setItemID(itemId);
                cmd.execute();
                
                Document itemDoc = cmd.getResponse();
                Node item = itemDoc.getElementsByTagName("Item").item(0);
                Element master = doc.createElement("Master");
                master.appendChild(doc.importNode(item, true));
                txn.appendChild(master);
                // The transaction now holds the timestamp and Master, becomes the new document's
                // root, and is the node the template transforms.
                doc.appendChild(txn);
                
                xmlHandler.write(doc, System.out);

                System.out.println("Sending to printer...");
                PrintService printer = new PrintService();
                printer.print(new DOMSource(txn), getXslTemplateLocation());            
                System.out.println("Job completed.");
            }
        } catch(ParserConfigurationException | TransformerException | SAXException | IOException e) {
            // Checked failures are rethrown unchecked because run cannot declare them, and the
            // loop stops at the first failing transaction.
            throw new RuntimeException(e);
        }
    }

    public String getXslTemplateLocation() {
        return xslTemplateLocation;
    }

    public void setXslTemplateLocation(String xslTemplateLocation) {
        this.xslTemplateLocation = xslTemplateLocation;
    }
    
}
