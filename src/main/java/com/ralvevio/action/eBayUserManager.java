/*
 * Keeps the eBay account's user profile and token, caching each in the singleton and persisting
 * both through SystemDAO under fixed item keys. getUser looks first in the cache, then in the DAO,
 * and only then asks eBay through execute, which parses the GetUser response with XPath and saves
 * the result. setUserToken writes the token, and it is reread from the DAO on demand. resetUser
 * drops the cached user so that the next getUser reloads it.
 */
package com.ralvevio.action;

import com.ralvevio.connect.GetUser;
import com.ralvevio.dao.SystemDAO;
import com.ralvevio.util.AppUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class eBayUserManager {
    
    private static final String ITEMKEY_USER = "system.user.eBay";
    private static final String ITEMKEY_USERTOKEN = "system.userToken.eBay";
    
    private static eBayUserManager me;
    private SystemDAO userDao = new SystemDAO();
    
    private User user = null;
    private UserToken userToken = null;
    
    private eBayUserManager() {
    }

    public static eBayUserManager getInstance() {
        if(me == null) {
            me = new eBayUserManager();
        }
        return me;
    }
    
    public void execute() {

        try {
            // Any failure is shown on the status bar, and setUser runs regardless.
            fetchEbayUser();
        } catch (Exception ex) {
            AppUtils.getStatusBar().setMsg1(ex.getLocalizedMessage());
        }

        setUser();

    }

    private void fetchEbayUser() throws XPathExpressionException, TransformerConfigurationException, TransformerException, ParserConfigurationException, SAXException, IOException {
        GetUser call = new GetUser();
        call.execute();
        
        Document response = call.getResponse();
        
        // A null response leaves user untouched.
        if(response == null)
            return;
        
        Element root = response.getDocumentElement();   
        XPath xPath =  XPathFactory.newInstance().newXPath();

        user = new User();
        // Paths are relative to the document element, and evaluate returns an empty string when a
        // node is missing.
        user.setUserId(xPath.evaluate("User/UserID", root));
        String name = xPath.evaluate("User/SellerInfo/SellerPaymentAddress/Name", root);
        // The seller payment address is used when it has a name; otherwise every field comes from
        // the registration address.
        if(name != null && name.length() > 0) {
            user.setName(name);
            user.setStreet1(xPath.evaluate("User/SellerInfo/SellerPaymentAddress/Street1", root));
            user.setStreet2(xPath.evaluate("User/SellerInfo/SellerPaymentAddress/Street2", root));
            user.setCity(xPath.evaluate("User/SellerInfo/SellerPaymentAddress/CityName", root));
            user.setState(xPath.evaluate("User/SellerInfo/SellerPaymentAddress/StateOrProvince", root));
            user.setPostalCode(xPath.evaluate("User/SellerInfo/SellerPaymentAddress/PostalCode", root));
            user.setCountry(xPath.evaluate("User/SellerInfo/SellerPaymentAddress/CountryName", root));
        } else {
            user.setName(xPath.evaluate("User/RegistrationAddress/Name", root));
            user.setStreet1(xPath.evaluate("User/RegistrationAddress/Street", root));
            user.setStreet2(xPath.evaluate("User/RegistrationAddress/Street1", root));
            user.setCity(xPath.evaluate("User/RegistrationAddress/CityName", root));
            user.setState(xPath.evaluate("User/RegistrationAddress/StateOrProvince", root));
            user.setPostalCode(xPath.evaluate("User/RegistrationAddress/PostalCode", root));
            user.setCountry(xPath.evaluate("User/RegistrationAddress/CountryName", root));
        }
        
    }

    private void setUser() {
        // When nothing was fetched, an empty User is cached but not saved, so getUser keeps
        // returning it without calling eBay until resetUser.
        if(user == null) {
            user = new User();
        } else {
            user.setId(ITEMKEY_USER);
            userDao.update(user);
        }
    }

    public User getUser() {
        if(user == null) {
            // execute fills user as a side effect, so user is non-null after this branch.
            user = userDao.fetchUser(ITEMKEY_USER);
            if(user == null) {
                execute();
            }
        }
        return user;
    }

    public UserToken getUserToken() {
        return getUserToken(false);
    }

    public UserToken getUserToken(boolean forceRead) {
        // forceRead rereads from the DAO even when a token is already cached.
        if(forceRead || userToken == null) {
            userToken = userDao.fetchUserToken(ITEMKEY_USERTOKEN);
        }
        return userToken;
    }

    public void setUserToken(UserToken token) {
        // A null token is ignored, which leaves the stored and cached token unchanged.
        if(token != null) {
            token.setId(ITEMKEY_USERTOKEN);
            userDao.update(token);
            userToken = token;
        }
    }

    public void resetUser() {
        user = null;
    }

}
