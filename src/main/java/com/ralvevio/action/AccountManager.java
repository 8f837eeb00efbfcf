package com.ralvevio.action;

import com.ralvevio.core.Session;
import com.ralvevio.core.SessionFactory;
import com.ralvevio.util.CommonUtils;
import com.ralvevio.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>
 * AccountManager
 * </p>
 * <p>
 * This is a helper class to register, login and connect the end user with his
 * online account. Should the user not be able to connect, appropriate
 * exceptions will be thrown.
 * </p>
 */
public class AccountManager {
  /**
   * Created on the first getInstance call; every caller then shares this one instance and the
   * login state fields below.
   */
  private static AccountManager me = null;
  private boolean accountValid = false;
  private String currentUser = null;
  private String validContext = null;
  private String currentSession = null;

  private AccountManager() {
  }

  /**
   * Returns the one and only instance of the manager.
   * 
   * @return the instance of the manager.
   */
  public static AccountManager getInstance() {
    if (me == null) {
      me = new AccountManager();
    }
    return me;
  }

  /**
   * The current status of an online connection.  True signals that an 
   * active connection has been established.
   *  
   * @return true when an active connection to online services is established.
   */
  public boolean isAccountValid() {
    return accountValid;
  }

  private void setValidContext(String ctx) {
    validContext = ctx;
  }

  /**
   * Returns the current context.
   * 
   * @return the current context.
   */
  public String getValidContext() {
    return validContext;
  }

  /**
   * Returns the current session.
   * 
   * @return the current session.
   */
  public String getCurrentSession() {
    return currentSession;
  }

  /**
   * Return the current user for this session.
   * 
   * @return Return the current user for this session.
   */
  public String getCurrentUser() {
    return currentUser;
  }

  /**
   * Attempts to register the user.  The end user is redirected to the 
   * default browser with a new connection to register.
   */
  public void register() {
    String url = "https://www.vendor.example/ralvevio/index.php/customer/account/create/";
    try {
      CommonUtils.launchDefaultBrowser(new URI(url));
    } catch (IOException | URISyntaxException e) {
    }
  }

  /**
   * Logs the user into the system.
   * 
   * @param userId - alphanumeric character array
   * @param password -  alphanumeric character array
   * @return true when a valid connection is established
   * @throws IOException
   */
  public boolean login(char[] userId, char[] password) throws IOException {
    return login(userId, password, false);
  }

  /**
   * Logs the user into the system.
   * 
   * @param userId - alphanumeric character array
   * @param password -  alphanumeric character array
   * @param saved - pertains to a saved session
   * @return true when a valid connection is established
   * @throws IOException
   */
  public boolean login(char[] userId, char[] password, boolean saved) throws IOException {
    // Reset before the request, so a non-200 reply or a failure leaves accountValid false and
    // drops any context from an earlier verifyAccount. currentUser and currentSession are not
    // reset here and keep their old values unless a 200 reply replaces them.
    accountValid = false;
    validContext = null;
    HttpsURLConnection connection = null;
    String serverUrl = Config.getInstance().getProperty("account.StartSession.url",
        "https://www.vendor.example/ralvevio/secure/StartSession.php");
    try {
      // The body is "user=<id>&password=<pw>" with both values URL-encoded as UTF-8, so '&', '='
      // and '+' in them reach the server unchanged.
      StringBuilder urlParameters = new StringBuilder();
      urlParameters.append("user=");
      urlParameters.append(URLEncoder.encode(new String(userId), "UTF-8"));
      urlParameters.append("&password=");
      urlParameters.append(URLEncoder.encode(new String(password), "UTF-8"));
      Session session = SessionFactory.getInstance().openHTTPS_POST_Session(serverUrl);
      connection = (HttpsURLConnection) session.getConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setUseCaches(false);
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
      writer.append(urlParameters);
      writer.flush();
      // Closing the writer completes the request body; the response code is read only after this.
      writer.close();
      // Any status other than 200 skips parsing, and the method returns false without throwing.
      if (connection.getResponseCode() == 200) {
        InputStream is = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String line;
        // Lines are joined with no separator, so a multi-line reply becomes one "key=value&..."
        // string for write2Map.
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
        reader.close();
        Map params = write2Map(response);
        // parseBoolean gives false for a missing key (null) and for anything but "true" in any
        // case; "success=TRUE&context=abc" gives true.
        accountValid = Boolean.parseBoolean((String) params.get("success"));
        // Both fields are set on every 200 reply, even when success is false; currentSession
        // becomes null when "context" is absent.
        currentUser = new String(userId);
        currentSession = (String) params.get("context");
      }
    } catch (Exception e) {
      // Every failure, including a malformed reply, becomes this one IOException without the
      // original cause.
      throw new IOException("Unable to connect to the server.");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return isAccountValid();
  }

  /**
   * Logs the user out.
   * 
   * @return true when the user has been logged off successfully.
   * @throws IOException
   */
  public boolean logout() throws IOException {
    HttpsURLConnection connection = null;
    String serverUrl = Config.getInstance().getProperty("account.TerminateSession.url",
        "https://www.vendor.example/ralvevio/secure/TerminateSession.php");
    try {
      StringBuilder urlParameters = new StringBuilder();
      urlParameters.append("session=");
      // Sends whatever context the last login stored; a null session is appended as the text
      // "null".
      urlParameters.append(getCurrentSession());
      Session session = SessionFactory.getInstance().openHTTPS_POST_Session(serverUrl);
      connection = (HttpsURLConnection) session.getConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setUseCaches(false);
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
      writer.append(urlParameters);
      writer.flush();
      writer.close();
      // Only a 200 reply clears the state, and its body is not read. On any other status
      // accountValid keeps its value and the method returns its negation.
      if (connection.getResponseCode() == 200) {
        accountValid = false;
        // Set to an empty string, not null; currentUser is left as it was.
        currentSession = "";
      }
    } catch (Exception e) {
      throw new IOException("Unable to connect to the server.");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return !isAccountValid();
  }

  /**
   * Verify that the account information provided is in sync with our online server.
   * 
   * @param user - user id
   * @param pass - user password
   * @return true when a valid connection is made to our online server. 
   * @throws IOException - raised when a connection cannot be made to the server.
   */
  public boolean verifyAccount(char[] user, char[] pass) throws IOException {
    return verifyAccount(user, pass, false);
  }

  /**
   * Verify that the account information provided is in sync with our online server.
   * 
   * @param user - user id
   * @param pass - user password
   * @return true when a valid connection is made to our online server. 
   * @throws IOException - raised when a connection cannot be made to our online server.
   */
  public boolean verifyAccount(char[] user, char[] pass, boolean saved) throws IOException {
    // Unlike login, the returned context is stored through setValidContext, not in currentSession,
    // and currentUser is not touched.
    accountValid = false;
    validContext = null;
    HttpsURLConnection connection = null;
    String serverUrl = Config.getInstance().getProperty("account.ResetToken.url",
        "https://www.vendor.example/ralvevio/secure/ResetToken.php");
    try {
      StringBuilder urlParameters = new StringBuilder();
      urlParameters.append("user=");
      urlParameters.append(URLEncoder.encode(new String(user), "UTF-8"));
      urlParameters.append("&password=");
      urlParameters.append(URLEncoder.encode(new String(pass), "UTF-8"));
      urlParameters.append("&siteId=");
      urlParameters.append(Config.getInstance().getProperty("SiteID"));
      Session session = SessionFactory.getInstance().openHTTPS_POST_Session(serverUrl);
      connection = (HttpsURLConnection) session.getConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setUseCaches(false);
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
      writer.append(urlParameters);
      writer.flush();
      writer.close();
      if (connection.getResponseCode() == 200) {
        InputStream is = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
        reader.close();
        Map params = write2Map(response);
        accountValid = Boolean.parseBoolean((String) params.get("success"));
        setValidContext((String) params.get("context"));
      }
    } catch (Exception e) {
      throw new IOException("Unable to connect to the server.");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return isAccountValid();
  }

  /**
   * Helper method used for the processing of parameters.
   * 
   * @param queryString - URL query string
   * @return the parameters in a key/value pair map.
   */
  private Map write2Map(CharSequence queryString) {
    // Parses "k1=v1&k2=v2" into a map, and a repeated key keeps its last value. split("=") drops
    // text after a second '=', so "context=a=b" yields "a". An entry with nothing after '=' keeps
    // the '=' in its key: "flag=" maps key "flag=" to "". Empty input gives the single entry "" ->
    // "".
    Map<String, String> params = new HashMap<String, String>();
    String query = queryString.toString();
    String[] pentries = query.split("&");
    for (String entry : pentries) {
      String[] keyValue = entry.split("=");
      if (keyValue.length > 1) {
        params.put(keyValue[0], keyValue[1]);
      } else {
        params.put(entry, "");
      }
    }
    return params;
  }
}
