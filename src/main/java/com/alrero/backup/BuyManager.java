/*
 * Client for a remote shop service reached over HTTPS at the configured shop host on port 443. It
 * fetches currencies, catalogue offers, coupon status, orders, delivery status, payment methods,
 * terms, receipts, receipt dates, invoices and reseller details, and it submits payments. Every
 * public call takes the same path: draw a fresh random long and random key, build a request bean
 * with the account code, credentials, language, key, random value and current time, encode it to
 * text, and post it as the "content" parameter. The reply is then decoded with that same key,
 * checked against the random value, and checked for an ERROR status. The constructor's account
 * code, credentials, proxy settings and log are shared by all calls, and no call here depends on
 * an earlier one. Most failures are logged and become a null result, but coupon API errors,
 * payment API errors and every reseller-info failure are thrown instead.
 */
package com.alrero.backup;

import com.ixdaria.afc.lic.bean.RequestModule;
import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.ixdaria.afc.shop.bean.RequestBillingAddress;
import com.ixdaria.afc.shop.bean.RequestCatalogue;
import com.ixdaria.afc.shop.bean.RequestCouponStatus;
import com.ixdaria.afc.shop.bean.RequestCreditCard;
import com.ixdaria.afc.shop.bean.RequestCurrency;
import com.ixdaria.afc.shop.bean.RequestDeliveryStatus;
import com.ixdaria.afc.shop.bean.RequestInvoice;
import com.ixdaria.afc.shop.bean.RequestOrder;
import com.ixdaria.afc.shop.bean.RequestPayment;
import com.ixdaria.afc.shop.bean.RequestPaymentMethod;
import com.ixdaria.afc.shop.bean.RequestPurchaseItem;
import com.ixdaria.afc.shop.bean.RequestReceipt;
import com.ixdaria.afc.shop.bean.RequestReceiptDates;
import com.ixdaria.afc.shop.bean.RequestResellerInfo;
import com.ixdaria.afc.shop.bean.RequestTermsConditions;
import com.ixdaria.afc.shop.bean.ResponseCatalogue;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.shop.bean.ResponseCouponStatus;
import com.ixdaria.afc.shop.bean.ResponseCurrency;
import com.ixdaria.afc.shop.bean.ResponseDeliveryStatus;
import com.ixdaria.afc.shop.bean.ResponseInvoice;
import com.ixdaria.afc.shop.bean.ResponseOrder;
import com.ixdaria.afc.shop.bean.ResponsePayment;
import com.ixdaria.afc.shop.bean.ResponsePaymentMethod;
import com.ixdaria.afc.shop.bean.ResponseReceipt;
import com.ixdaria.afc.shop.bean.ResponseReceiptDates;
import com.ixdaria.afc.shop.bean.ResponseResellerInfo;
import com.ixdaria.afc.shop.bean.ResponseTermsConditions;
import com.ixdaria.afc.shop.parser.RequestCatalogueParser;
import com.ixdaria.afc.shop.parser.RequestCouponStatusParser;
import com.ixdaria.afc.shop.parser.RequestCurrencyParser;
import com.ixdaria.afc.shop.parser.RequestDeliveryStatusParser;
import com.ixdaria.afc.shop.parser.RequestInvoiceParser;
import com.ixdaria.afc.shop.parser.RequestOrderParser;
import com.ixdaria.afc.shop.parser.RequestPaymentMethodParser;
import com.ixdaria.afc.shop.parser.RequestPaymentParser;
import com.ixdaria.afc.shop.parser.RequestReceiptDatesParser;
import com.ixdaria.afc.shop.parser.RequestReceiptParser;
import com.ixdaria.afc.shop.parser.RequestResellerInfoParser;
import com.ixdaria.afc.shop.parser.RequestTermsConditionsParser;
import com.ixdaria.afc.shop.parser.ResponseCatalogueParser;
import com.ixdaria.afc.shop.parser.ResponseCouponStatusParser;
import com.ixdaria.afc.shop.parser.ResponseCurrencyParser;
import com.ixdaria.afc.shop.parser.ResponseDeliveryStatusParser;
import com.ixdaria.afc.shop.parser.ResponseInvoiceParser;
import com.ixdaria.afc.shop.parser.ResponseOrderParser;
import com.ixdaria.afc.shop.parser.ResponsePaymentMethodParser;
import com.ixdaria.afc.shop.parser.ResponsePaymentParser;
import com.ixdaria.afc.shop.parser.ResponseReceiptDatesParser;
import com.ixdaria.afc.shop.parser.ResponseReceiptParser;
import com.ixdaria.afc.shop.parser.ResponseResellerInfoParser;
import com.ixdaria.afc.shop.parser.ResponseTermsConditionsParser;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class BuyManager
{
  /**
   * Read once when the class loads. Every request goes to this host on port 443, through
   * sendRequest or sendResellerInfoRequest.
   */
  private static final String webHost = ProjectInfo.getWebConstant().getShopDomain();
  
  /**
   * Derived from the product argument in the constructor and passed as the first field of every
   * request bean.
   */
  private String accountCode;
  /**
   * The user name and password are copied into every request bean, and the getters below return
   * them unchanged.
   */
  private String userName;
  private String password;
  /**
   * Handed to PinnedHttpClient on every request, so all calls share one proxy configuration.
   */
  private ProxySettings proxySettings;
  /**
   * Receives every info and error message this class writes, always under the category "Buy".
   */
  private ReportScheduler log;
  /**
   * Created per instance in the constructor, with buyListener registered as its listener.
   */
  private EventLogger eventDispatcher;
  private LogEventWriter buyListener;
  /**
   * Shared message catalogue; the log texts are built from keys such as BUY_PARSE_ERROR with the
   * exception message filled in.
   */
  private static ObcRes resources = ProjectInfo.getResource();
  
  /**
   * Constructor of shop class.
   * 
   * @param product - product whose code is used as the account code
   * @param userName - login name of user, same as SMS user name
   * @param password - login password of user, same as SMS password
   * @param proxySettings - Proxy Settings Object
   * @param log - logger for the shop messages
   */
  public BuyManager(String product, String userName, String password, ProxySettings proxySettings, ReportScheduler log)
  {
    // Only the derived code is kept; the product argument itself is not stored.
    accountCode = BackupSetActions.getProductCode(product);
    this.userName = userName;
    this.password = password;
    this.proxySettings = proxySettings;
    this.log = log;
    eventDispatcher = new EventLogger();
    // The listener is built over the log assigned just above, so this.log must be set before this
    // line runs.
    buyListener = new LogEventWriter(this.log, "Buy");
    eventDispatcher.addListener(buyListener);
  }
  
  public final String getUserName()
  {
    return userName;
  }
  
  public final String getPassword()
  {
    return password;
  }
  
  /**
   * Casts any response to AbstractShopRespApi, so a response of another type fails with
   * ClassCastException and a null response fails with NullPointerException. A status of exactly
   * "ERROR" is logged and thrown as BuyStatusException; any other status, null included, passes
   * silently. For example, status "ERROR" with message "" is logged as "API error. Reason: No
   * error message return". A null message is left as null.
   */
  private void checkApiError(Object resp, String funcName)
  {
    String errStatus = ((AbstractShopRespApi)resp).getStatus();
    String errMsg = ((AbstractShopRespApi)resp).getMessage();
    if ("".equals(errMsg))
    {
      errMsg = "No error message return";
    }
    // The comparison is exact and case-sensitive, so a status of "error" does not count as a
    // failure.
    if ("ERROR".equals(errStatus))
    {
      log.logError(funcName, "Buy", new StringBuffer("API error. Reason: ").append(errMsg).toString());
      // sneakyThrow lets this method throw without a throws clause, whatever the exception's type.
      // The throw keyword only satisfies the compiler, because sneakyThrow never returns.
      throw sneakyThrow(new BuyStatusException(errMsg));
    }
  }
  
  /**
   * Returns the decoded currency reply. It returns null when the connection fails, and also when
   * parseCurrency cannot decode or verify the reply or finds an ERROR status. An IOException from
   * closing the stream still reaches the caller.
   */
  public final ResponseCurrency getCurrency()
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseCurrency respCurrency = null;
    // The key is generated per call and kept in a local because the same bytes must decode this
    // call's reply.
    byte[] key = BackupSetActions.generateRandomKey();
    try
    {
      // Every request bean built in this class passes null as its fourth argument and the current
      // time as its timestamp.
      RequestCurrency reqCurrency = new RequestCurrency(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis());
      
      RequestCurrencyParser reqParser = new RequestCurrencyParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqCurrency);
      // toString turns the encoded bytes into text with the platform default charset, so the
      // posted text depends on that charset.
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      // sendRequest returns null instead of throwing when the connection fails, so this null check
      // is the only sign of a transport failure.
      input = sendRequest(proxySettings, "/sms/api/GetCurrency.do", param);
      if (input != null) {
        respCurrency = parseCurrency(input, rnd, key);
      }
    }
    finally
    {
      // Only a stream that was actually opened is closed here; the parse methods read the stream
      // but never close it.
      if (input != null) {
        input.close();
      }
    }
    return respCurrency;
  }
  
  /**
   * Decodes with the request's key, then passes the response and the request's random value to
   * verifyRequest, then checks the status. Any exception from these steps, including the
   * BuyStatusException raised by checkApiError, is logged and becomes null. Callers therefore
   * cannot tell an API error from a decode failure. Note that the key and random value come in the
   * opposite order to the other parse methods.
   */
  private ResponseCurrency parseCurrency(InputStream input, long rnd, byte[] key)
  {
    ResponseCurrency respCurrency = null;
    try
    {
      ResponseCurrencyParser parser = new ResponseCurrencyParser();
      respCurrency = parser.parseKey(input, key);
      
      BackupSetActions.verifyRequest(respCurrency, rnd);
      checkApiError(respCurrency, "BuyManager.parseResponseCurrency");
    }
    catch (Exception e)
    {
      // The exception's message fills the BUY_PARSE_ERROR text; for an API error that is the
      // server's message, or its empty-message substitute.
      log.logError("BuyManager.parseResponseCurrency", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respCurrency;
  }
  
  /**
   * Requests the offers for a channel, currency and agent, with the given modules attached. As in
   * getCurrency, a connection, decode, verification or status failure yields null.
   */
  public final ResponseCatalogue getCatalogue(String channelCode, String currency, ArrayList<RequestModule> modules, String agentId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseCatalogue respCatalogue = null;

    // This info message is written before any network work, so it appears even when the request
    // later fails.
    log.logInfo("BuyManager.initInvoice", "Buy", resources.getMessage("BUY_GET_LATEST_OFFER", ProjectInfo.getConstant().getProductName()));

    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestCatalogue reqCatalogue = new RequestCatalogue(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), channelCode, currency, agentId);
      
      // The modules list is iterated directly, so passing null throws NullPointerException before
      // any request is sent.
      for (RequestModule module : modules) {
        if (!"".equals(new Long(module.getModuleId()))) {
          reqCatalogue.addModule(module);
        }
      }
      RequestCatalogueParser reqParser = new RequestCatalogueParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqCatalogue);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetCatalogue.do", param);
      if (input != null) {
        respCatalogue = parseCatalogue(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respCatalogue;
  }
  
  /**
   * Applies the same decode, verify and status check as parseCurrency, and every failure becomes
   * null.
   */
  private ResponseCatalogue parseCatalogue(InputStream input, byte[] key, long rnd)
  {
    ResponseCatalogue respCatalogue = null;
    try
    {
      ResponseCatalogueParser parser = new ResponseCatalogueParser();
      respCatalogue = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respCatalogue, rnd);
      checkApiError(respCatalogue, "BuyManager.parseResponseCatalogue");
    }
    catch (Exception e)
    {
      log.logError("BuyManager.parseResponseCatalogue", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respCatalogue;
  }
  
  /**
   * Checks a coupon against an offer. Any exception raised in the try block is logged as
   * BUY_VERIFY_COUPON_FAILED with the coupon text and then rethrown. That includes the
   * BuyStatusException that parseCouponStatus lets through for an ERROR status. A connection
   * failure still yields null, because sendRequest does not throw.
   */
  public final ResponseCouponStatus getCouponStatus(String coupon, String offerId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseCouponStatus respCouponStatus = null;
    
    log.logInfo("BuyManager.getCouponStatus", "Buy", resources.getMessage("BUY_VERIFY_COUPON", coupon));
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestCouponStatus reqCouponStatus = new RequestCouponStatus(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), coupon, offerId);
      
      RequestCouponStatusParser reqParser = new RequestCouponStatusParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqCouponStatus);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/ValidateCoupon.do", param);
      if (input != null) {
        respCouponStatus = parseCouponStatus(input, key, rnd);
      }
    }
    catch (Exception e)
    {
      log.logError("BuyManager.getCouponStatus", "Buy", resources.getMessage("BUY_VERIFY_COUPON_FAILED", coupon, e.getMessage()));
      // Rethrowing the caught Exception fits the IOException clause because Java's precise rethrow
      // counts only the checked exceptions the try block can actually throw.
      throw e;
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respCouponStatus;
  }
  
  /**
   * Opens the request on port 443 of the shop host with the given URI and parameters. Any
   * exception is logged as BUY_CONNECTION_FAILED with the host and reason, then swallowed, so the
   * caller just sees null. The proxySettings parameter shadows the field of the same name, and
   * each caller passes that field.
   */
  private InputStream sendRequest(ProxySettings proxySettings, String requestURI, HashMap params)
  {
    InputStream input = null;
    try
    {
      input = PinnedHttpClient.openStreamWithParams(proxySettings, webHost, "443", requestURI, params);
    }
    catch (Exception e)
    {
      log.logError("BuyManager.sendRequestSmsSecureHost", "Buy", resources.getMessage("BUY_CONNECTION_FAILED", webHost, e.getMessage()));
    }
    return input;
  }
  
  /**
   * Decodes and verifies the same way as parseCatalogue; only the handling of a status error below
   * differs.
   */
  private ResponseCouponStatus parseCouponStatus(InputStream input, byte[] key, long rnd)
  {
    ResponseCouponStatus respCouponStatus = null;
    try
    {
      ResponseCouponStatusParser parser = new ResponseCouponStatusParser();
      respCouponStatus = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respCouponStatus, rnd);
      checkApiError(respCouponStatus, "BuyManager.parseResponseCouponStatus");
    }
    catch (Exception e)
    {
      // API errors go to the caller, other failures are only logged
      if (e instanceof BuyStatusException) {
        // sneakyThrow rethrows the same exception object unchanged, so getCouponStatus's catch
        // receives it and logs it a second time under BUY_VERIFY_COUPON_FAILED.
        throw sneakyThrow(e);
      }
      log.logError("BuyManager.parseResponseCouponStatus", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respCouponStatus;
  }
  
  /**
   * Builds an order from the purchase items and returns the decoded reply. It returns null on a
   * connection, decode or verification failure, or when the reply has an ERROR status.
   */
  public final ResponseOrder getOrder(String channelCode, String currency, String couponCode, String agentId, ArrayList<RequestPurchaseItem> purchaseItems)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseOrder respOrder = null;
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestOrder reqOrder = new RequestOrder(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), channelCode, currency, couponCode, agentId);
      
      // Items whose offer id is the empty string are skipped, but an item with a null offer id is
      // still added, because "".equals(null) is false. For offer ids "A", "" and null, the items
      // with "A" and null are added. The purchaseItems list itself must not be null.
      for (RequestPurchaseItem purchaseItem : purchaseItems) {
        if (!"".equals(purchaseItem.getOfferId())) {
          reqOrder.addItem(purchaseItem);
        }
      }
      RequestOrderParser reqParser = new RequestOrderParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqOrder);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetOrder.do", param);
      if (input != null) {
        respOrder = parseOrder(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respOrder;
  }
  
  /**
   * Decodes, verifies and checks the status; every failure is logged and becomes null.
   */
  private ResponseOrder parseOrder(InputStream input, byte[] key, long rnd)
  {
    ResponseOrder respOrder = null;
    try
    {
      ResponseOrderParser parser = new ResponseOrderParser();
      respOrder = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respOrder, rnd);
      checkApiError(respOrder, "BuyManager.parseResponseOrder");
    }
    catch (Exception e)
    {
      log.logError("BuyManager.parseResponseOrder", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respOrder;
  }
  
  /**
   * Asks for the delivery state of one invoice. It follows the same path as getCurrency and
   * returns null on any connection, decode, verification or status failure.
   */
  public final ResponseDeliveryStatus getDeliveryStatus(String invoiceId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseDeliveryStatus respDeliveryStatus = null;
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestDeliveryStatus reqDeliveryStatus = new RequestDeliveryStatus(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), invoiceId);
      
      RequestDeliveryStatusParser reqParser = new RequestDeliveryStatusParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqDeliveryStatus);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetDeliveryStatus.do", param);
      if (input != null) {
        respDeliveryStatus = parseDeliveryStatus(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respDeliveryStatus;
  }
  
  /**
   * Decodes, verifies and checks the status; every failure, an ERROR status included, is logged
   * and becomes null.
   */
  private ResponseDeliveryStatus parseDeliveryStatus(InputStream input, byte[] key, long rnd)
  {
    ResponseDeliveryStatus respDeliveryStatus = null;
    try
    {
      ResponseDeliveryStatusParser parser = new ResponseDeliveryStatusParser();
      respDeliveryStatus = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respDeliveryStatus, rnd);
      checkApiError(respDeliveryStatus, "BuyManager.parseResponseDeliveryStatus");
    }
    catch (Exception e)
    {
      log.logError("BuyManager.parseResponseDeliveryStatus", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respDeliveryStatus;
  }
  
  /**
   * Submits a payment for an invoice. The credit card and billing address are optional and
   * attached only when non-null. A client contact is always attached. Exceptions are logged as
   * BUY_FAILED_PAYMENT and rethrown, which includes the BuyStatusException that parsePayment
   * raises for an ERROR status. A connection failure still returns null.
   */
  public final ResponsePayment sendPayment(String invoiceId, String paymentMethodCode, String currency, String agentId, RequestCreditCard creditCard, String clientId, String companyName, String address, String email, RequestBillingAddress billingAddress)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponsePayment respPayment = null;
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      
      // The email goes into the request bean itself, while clientId, companyName and address go
      // into the contact below.
      RequestPayment reqPayment = new RequestPayment(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), invoiceId, paymentMethodCode, currency, agentId, email);
      
      if (creditCard != null) {
        reqPayment.addCreditCard(creditCard);
      }
      if (billingAddress != null) {
        reqPayment.addBillingAddress(billingAddress);
      }
      // The invoice id is placed in the contact as well as in the request bean above.
      reqPayment.addClientContact(new ResponseClientContact(clientId, companyName, address, invoiceId));
      
      RequestPaymentParser reqParser = new RequestPaymentParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqPayment);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/SendPayment.do", param);
      if (input != null) {
        respPayment = parsePayment(input, key, rnd);
      }
    }
    catch (Exception e)
    {
      log.logError("BuyManager.sendPayment", "Buy", resources.getMessage("BUY_FAILED_PAYMENT", e.getMessage()));
      throw e;
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respPayment;
  }
  
  /**
   * Unlike the other parse methods, the status check runs outside the try block. A decode or
   * verification failure is therefore logged and gives null, but an ERROR status is thrown on to
   * sendPayment.
   */
  private ResponsePayment parsePayment(InputStream input, byte[] key, long rnd)
  {
    ResponsePayment respPayment = null;
    try
    {
      ResponsePaymentParser parser = new ResponsePaymentParser();
      respPayment = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respPayment, rnd);
    }
    catch (Exception e)
    {
      log.logError("BuyManager.parseResponsePayment", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    // The guard skips the status check when the parser returned null, which would otherwise make
    // checkApiError throw NullPointerException outside any catch.
    if (respPayment != null) {
      checkApiError(respPayment, "BuyManager.parseResponsePayment");
    }
    return respPayment;
  }
  
  /**
   * Lists the payment methods available to the account, or returns null on any connection, decode,
   * verification or status failure.
   */
  public final ResponsePaymentMethod getPaymentMethods()
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponsePaymentMethod respPaymentMethods = null;
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestPaymentMethod reqPaymentMethod = new RequestPaymentMethod(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis());
      
      RequestPaymentMethodParser reqParser = new RequestPaymentMethodParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqPaymentMethod);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetPaymentMethod.do", param);
      if (input != null) {
        respPaymentMethods = parsePaymentMethods(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respPaymentMethods;
  }
  
  /**
   * Works like parseOrder, except that the stack trace is also printed to standard error before
   * the failure is logged and null is returned.
   */
  private ResponsePaymentMethod parsePaymentMethods(InputStream input, byte[] key, long rnd)
  {
    ResponsePaymentMethod reqPaymentMethods = null;
    try
    {
      ResponsePaymentMethodParser parser = new ResponsePaymentMethodParser();
      reqPaymentMethods = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(reqPaymentMethods, rnd);
      checkApiError(reqPaymentMethods, "BuyManager.parseResponsePaymentMethods");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.logError("BuyManager.parseResponsePaymentMethods", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return reqPaymentMethods;
  }
  
  /**
   * Fetches the terms for one invoice. Like getCurrency, it returns null on any connection,
   * decode, verification or status failure.
   */
  public final ResponseTermsConditions getTermsConditions(String invoiceId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseTermsConditions respTermsConditions = null;
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestTermsConditions reqTermsConditions = new RequestTermsConditions(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), invoiceId);
      
      RequestTermsConditionsParser reqParser = new RequestTermsConditionsParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqTermsConditions);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetTC.do", param);
      if (input != null) {
        respTermsConditions = parseTermsConditions(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respTermsConditions;
  }
  
  /**
   * Decodes, verifies and checks the status; every failure is logged and becomes null.
   */
  private ResponseTermsConditions parseTermsConditions(InputStream input, byte[] key, long rnd)
  {
    ResponseTermsConditions respTermsConditions = null;
    try
    {
      ResponseTermsConditionsParser parser = new ResponseTermsConditionsParser();
      respTermsConditions = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respTermsConditions, rnd);
      checkApiError(respTermsConditions, "BuyManager.parseResponseTermsConditions");
    }
    catch (Exception e)
    {
      log.logError("BuyManager.parseResponseTermsConditions", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respTermsConditions;
  }
  
  /**
   * Fetches the receipt for an invoice after logging BUY_GET_RECEIPT. Exceptions from building,
   * encoding or sending the request are logged as BUY_FAILED_GET_RECEIPT and rethrown. Because
   * parseReceipt swallows its own errors, an ERROR status or an unreadable reply reaches the
   * caller as null rather than as an exception.
   */
  public final ResponseReceipt getReceipt(String invoiceId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseReceipt respReceipt = null;
    
    log.logInfo("BuyManager.getReceipt", "Buy", resources.getMessage("BUY_GET_RECEIPT", invoiceId));
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestReceipt reqReceipt = new RequestReceipt(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), invoiceId);
      
      RequestReceiptParser reqParser = new RequestReceiptParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqReceipt);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetReceipt.do", param);
      if (input != null) {
        respReceipt = parseReceipt(input, key, rnd);
      }
    }
    catch (Exception e)
    {
      log.logError("BuyManager.getReceipt", "Buy", resources.getMessage("BUY_FAILED_GET_RECEIPT", e.getMessage()));
      throw e;
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respReceipt;
  }
  
  /**
   * Prints the stack trace and logs the failure. Every failure, an ERROR status included, ends as
   * null.
   */
  private ResponseReceipt parseReceipt(InputStream input, byte[] key, long rnd)
  {
    ResponseReceipt respReceipt = null;
    try
    {
      ResponseReceiptParser parser = new ResponseReceiptParser();
      respReceipt = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respReceipt, rnd);
      checkApiError(respReceipt, "BuyManager.parseResponseReceipt");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.logError("BuyManager.parseResponseReceipt", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respReceipt;
  }
  
  /**
   * Fetches the account's receipt dates. It needs no argument beyond the shared fields and returns
   * null on any connection, decode, verification or status failure.
   */
  public final ResponseReceiptDates getReceiptDates()
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseReceiptDates respReceiptDates = null;
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestReceiptDates reqReceiptDates = new RequestReceiptDates(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis());
      
      RequestReceiptDatesParser reqParser = new RequestReceiptDatesParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqReceiptDates);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetReceiptDates.do", param);
      if (input != null) {
        respReceiptDates = parseReceiptDates(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respReceiptDates;
  }
  
  /**
   * Decodes, verifies and checks the status; every failure is logged and becomes null.
   */
  private ResponseReceiptDates parseReceiptDates(InputStream input, byte[] key, long rnd)
  {
    ResponseReceiptDates respReceiptDates = null;
    try {
    	ResponseReceiptDatesParser parser = new ResponseReceiptDatesParser();
      respReceiptDates = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respReceiptDates, rnd);
      checkApiError(respReceiptDates, "BuyManager.parseResponseReceiptDates");
    }
    catch (Exception e)
    {
      log.logError("BuyManager.parseResponseReceiptDates", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respReceiptDates;
  }
  
  /**
   * Fetches one invoice after logging BUY_GET_INVOICE. Errors from building or encoding the
   * request are logged as BUY_FAILED_GET_INVOICE and rethrown. An ERROR status or an unreadable
   * reply comes back as null, because parseInvoice catches those itself.
   */
  public final ResponseInvoice getInvoice(String invoiceId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseInvoice respInvoice = null;
    
    log.logInfo("BuyManager.getInvoice", "Buy", resources.getMessage("BUY_GET_INVOICE", invoiceId));
    try
    {
      byte[] key = BackupSetActions.generateRandomKey();
      RequestInvoice reqInvoice = new RequestInvoice(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), invoiceId);
      
      RequestInvoiceParser reqParser = new RequestInvoiceParser();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      reqParser.writeEncoded(data, reqInvoice);
      String req = data.toString();
      
      HashMap param = new HashMap();
      param.put("content", req);
      input = sendRequest(proxySettings, "/sms/api/GetInvoice.do", param);
      if (input != null) {
        respInvoice = parseInvoice(input, key, rnd);
      }
    }
    catch (Exception e)
    {
      log.logError("BuyManager.getInvoice", "Buy", resources.getMessage("BUY_FAILED_GET_INVOICE", e.getMessage()));
      throw e;
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respInvoice;
  }
  
  /**
   * Prints the stack trace and logs the failure. Every failure, an ERROR status included, ends as
   * null.
   */
  private ResponseInvoice parseInvoice(InputStream input, byte[] key, long rnd)
  {
    ResponseInvoice respInvoice = null;
    try
    {
      ResponseInvoiceParser parser = new ResponseInvoiceParser();
      respInvoice = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respInvoice, rnd);
      checkApiError(respInvoice, "BuyManager.parseResponseInvoice");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.logError("BuyManager.parseResponseInvoice", "Buy", resources.getMessage("BUY_PARSE_ERROR", e.getMessage()));
      return null;
    }
    return respInvoice;
  }
  
  /**
   * Fetches reseller details for an agent. Unlike the other calls, its helpers throw instead of
   * returning null. Connection failures, and any decode, verification or status failure, reach the
   * caller as exceptions. A null result occurs only when no stream comes back from the HTTP
   * client.
   */
  public final ResponseResellerInfo getResellerInfo(String agentId)
    throws IOException
  {
    long rnd = BackupSetActions.generateRandomLong();
    InputStream input = null;
    ResponseResellerInfo respResellerInfo = null;
    try
    {
      // The key and random value are created here, not in the helper, because parseResellerInfo
      // needs the same values to decode and verify the reply.
      byte[] key = BackupSetActions.generateRandomKey();
      
      input = sendResellerInfoRequest(key, rnd, agentId);
      if (input != null) {
        respResellerInfo = parseResellerInfo(input, key, rnd);
      }
    }
    finally
    {
      if (input != null)
      {
        input.close();
      }
    }
    return respResellerInfo;
  }
  
  /**
   * Builds, encodes and sends the request in one place. Unlike sendRequest, it logs a connection
   * failure with fixed English text instead of a resource message, and then rethrows it.
   */
  private InputStream sendResellerInfoRequest(byte[] key, long rnd, String agentId)
    throws IOException
  {
    RequestResellerInfo reqResellerInfo = new RequestResellerInfo(accountCode, userName, password, null, ObcRes.getLanguage(), key, rnd, System.currentTimeMillis(), agentId);
    
    RequestResellerInfoParser reqParser = new RequestResellerInfoParser();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    reqParser.writeEncoded(data, reqResellerInfo);
    String req = data.toString();
    
    HashMap param = new HashMap();
    param.put("content", req);
    
    InputStream input = null;
    try
    {
      input = PinnedHttpClient.openStreamWithParams(proxySettings, webHost, "443", "/sms/api/GetResellerInfo.do", param);
    }
    catch (Exception e)
    {
      log.logError("BuyManager.sendRequestResellerInfo", "Buy", new StringBuffer("Connection failed. Reason: ").append(e.getMessage()).toString());
      throw e;
    }
    return input;
  }
  
  /**
   * Every failure is printed, logged with a fixed English reason, and rethrown unchanged through
   * sneakyThrow. That includes the BuyStatusException for an ERROR status, so nothing here returns
   * null.
   */
  private ResponseResellerInfo parseResellerInfo(InputStream input, byte[] key, long rnd)
  {
    ResponseResellerInfo respResellerInfo = null;
    try
    {
      ResponseResellerInfoParser parser = new ResponseResellerInfoParser();
      respResellerInfo = parser.parseKey(input, key);
      BackupSetActions.verifyRequest(respResellerInfo, rnd);
      checkApiError(respResellerInfo, "BuyManager.parseResponseResellerInfo");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.logError("BuyManager.parseResponseResellerInfo", "Buy", new StringBuffer("Parse error. Reason: ").append(e.getMessage()).toString());
      throw sneakyThrow(e);
    }
    return respResellerInfo;
  }
  
  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The cast to T is unchecked and erased, so the original throwable propagates with its real
    // type. At call sites written as throw sneakyThrow(...), T is inferred as RuntimeException, so
    // no checked exception has to be declared. The method never returns normally; its return type
    // only lets callers put throw in front of the call.
    throw (T)thrown;
  }
}
