/*
 * Starts the eBay sign-in for a session and later turns that session into a stored user token.
 * register keeps the given id as the session id and opens the sign-in page in the default browser.
 * updateToken has to run afterwards, because it sends that saved session id with FetchToken and
 * passes the resulting token to eBayUserManager.
 */
package com.ralvevio.action;

import com.ralvevio.connect.FetchToken;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.CommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class eBayAccountManager {
    
    private static eBayAccountManager me;
    private String sessionId = null;

    private eBayAccountManager() {}

    public static eBayAccountManager getInstance() {
        if(me == null) {
            me = new eBayAccountManager();
        }
        return me;
    }

    public boolean register() {
        return register(null);
    }

    public boolean register(String contextId) {
        // Returns false for a null id, for an empty id (after a status-bar message), or when any
        // exception is thrown while building or opening the URL, since that exception is
        // swallowed.
        boolean success = false;
        if(contextId == null)
            return success;

        try {
            sessionId = contextId;
            if (sessionId != null && sessionId.length() > 0) {
                // The same id serves as both the session id and the context.
                String url = prepareUrl(sessionId, contextId);
                executeUrl(url);
                success = true;
            } else {
                AppUtils.getStatusBar().setMsg1("Registration failed on connecting to eBay.");
            }

        } catch(Exception e) {
        }
        return success;
    }

    public boolean updateToken() throws TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
        FetchToken cmd = new FetchToken();
        cmd.setSessionID(sessionId);
        cmd.execute();
        
        UserToken token = new UserToken();
        token.setToken(cmd.getUserToken());
        token.setExpiry(cmd.getTokenExpiry());
        
        eBayUserManager.getInstance().setUserToken(token);
        
        // The token is stored whether or not the response has errors, and the result is true only
        // when the response has none.
        return !cmd.containsErrors();
    }

    private void executeUrl(String url) throws IOException, URISyntaxException {
        CommonUtils.launchDefaultBrowser(new URI(url));
    }

    private String prepareUrl(String sessionId, String contextId) throws UnsupportedEncodingException {
        String url =  "https://signin.ebay.com/ws/eBayISAPI.dll?SignIn&RuName=YOUR_RUNAME&SessID=";
        url += sessionId;

        if(contextId != null){
            // For context "abc" this appends ruparams=context%3Dabc, because URLEncoder encodes
            // the equals sign.
            url += "&ruparams=" + URLEncoder.encode("context=" + contextId, "UTF-8");
        }
        return url;
    }

}
