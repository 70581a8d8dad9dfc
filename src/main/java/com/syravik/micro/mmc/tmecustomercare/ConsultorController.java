/*
 * Turns "consult" actions from screen scripts into HTTP requests to a configured service base URL,
 * and forwards "loading" actions to the loading screen. Each request carries device identity
 * parameters read from the application properties when setup runs. The XML reply is flattened into
 * player attributes named by dotted element paths. Those attributes then drive result events,
 * banner and promotion navigation, and cached replays of transactions marked active. Callers must
 * run setup before any action, because it creates the active-transaction list that every request
 * path reads.
 */
package com.syravik.micro.mmc.tmecustomercare;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.xmlpull.v1.XmlPullParser;

import app.media.ActionEvaluator;
import app.media.ActionException;
import app.media.AppConfig;
import app.media.BaseController;
import app.media.ConsultorTask;
import app.media.DocumentView;
import app.media.HttpListener;
import app.media.LoadTask;
import app.media.MultimediaPlayer;
import app.media.RefCounter;
import app.media.DocumentLoader;
import app.media.ResponseHandler;
import app.media.RetryHandler;
import app.media.UrlUtils;
import app.media.Widget;
import app.media.XmlParser;

/**
 * Keeps the state of one consult session. The retry context, the current request and the periodic
 * timer are held here, so a later action can act on a request that an earlier action started.
 */
public class ConsultorController extends BaseController {

    private String serviceUrlBase;
    private String brand;
    private String model;
    private String preinstalled;
    private String version;
    private String checkVerUrl;
    private RefCounter monitor;
    private LoadTask currentRequest;
    /**
     * Set to 0 by "transaction" and raised by one on each "transactionRetry"; runTransaction sends
     * this field's value as the "retries" parameter.
     */
    public int retries;
    /**
     * Transaction ids whose stored results are replayed instead of fetched again. runTransaction
     * replays them on a first attempt, and sendRequest skips them entirely.
     */
    private Vector activeTransactions;
    /**
     * Last arguments and screen given to "transaction" or "transactionNoActions";
     * "transactionRetry" reuses them, so a retry before any transaction passes null arguments and
     * sends nothing.
     */
    private String[] transactionArgs;
    private DocumentView transactionScreen;
    private Timer lastAccessTimer;
    private String msisdn;

    /**
     * Placeholder values hold until setup reads the real properties. A null preinstalled or msisdn
     * means that parameter is left out of requests.
     */
    public ConsultorController() {
        serviceUrlBase = "";
        brand = "";
        model = "";
        preinstalled = null;
        version = "";
        checkVerUrl = "";
        lastAccessTimer = null;
        msisdn = null;
    }

    /**
     * Reads identity and URL settings from the application properties, which are null when the
     * descriptor lacks them, then creates the active-transaction list.
     */
    public final void setup(MultimediaPlayer player) {
        super.setup(player);

        MIDlet midlet = super.player.midlet;
        brand = midlet.getAppProperty("brand");
        model = midlet.getAppProperty("model");
        serviceUrlBase = midlet.getAppProperty("serviceURLBase");
        version = midlet.getAppProperty("version");
        preinstalled = midlet.getAppProperty("preinstalled");
        String checkVerURL = midlet.getAppProperty("checkVerURL");
        this.checkVerUrl = checkVerURL;
        // The version-check URL is published as an encoded player variable only when it is present
        // and not blank.
        if (checkVerURL != null && !checkVerURL.trim().equals("")) {
            setVariable("checkVerURL", UrlUtils.encode(checkVerURL));
        }
        activeTransactions = new Vector();
        msisdn = midlet.getAppProperty("TM_user_msisdn");
    }

    /**
     * Dispatches on the action name; prefix and names are matched case-insensitively for
     * "consult". Returning false tells the caller to stop running further actions, which the
     * launch actions do once they navigate. removeMonitor and cancelMonitor pass the monitor's own
     * result through.
     */
    public final boolean handleAction(String prefix, String qualifier, String actionName, String args[], Object sender) {
        if (prefix.equalsIgnoreCase("consult")) {
            if (actionName.equalsIgnoreCase("transaction")) {
                // Starts a fresh attempt and remembers its arguments and screen, so a later
                // "transactionRetry" can resend the same request.
                retries = 0;
                transactionArgs = args;
                transactionScreen = asScreen(sender);
                runTransaction(args, asScreen(sender), retries);
            } else if (actionName.equalsIgnoreCase("transactionRetry")) {
                // The pre-increment makes the first retry send retries=1. Because the retry number
                // is above 0, it also bypasses the cached-result replay.
                runTransaction(transactionArgs, transactionScreen, ++retries);
            } else if (actionName.equalsIgnoreCase("addTransactionExec")) {
                String id = args[0];
                // Ids are kept unique; adding an id that is already present does nothing.
                if (!activeTransactions.contains(id)) {
                    activeTransactions.addElement(id);
                }
            } else if (actionName.equalsIgnoreCase("deleteTransactionExec")) {
                String id = args[0];
                activeTransactions.removeElement(id);
            } else if (actionName.equalsIgnoreCase("billing") && args != null && args.length == 3) {
                String billingURL = new StringBuffer().append(serviceUrlBase).append(args[0]).toString();
                String query = "";
                if (msisdn != null) {
                    query = new StringBuffer().append(query).append("TM_user_msisdn=").append(msisdn).append("&").toString();
                }
                // Identity fields are URL-encoded, while custType, state and value below are
                // appended as given.
                query = new StringBuffer().append(query).append("brand=").append(UrlUtils.encode(brand)).append("&").toString();
                query = new StringBuffer().append(query).append("model=").append(UrlUtils.encode(model)).append("&").toString();
                query = new StringBuffer().append(query).append("version=").append(UrlUtils.encode(version)).toString();
                String custType;
                if ((custType = (String) player.getAttribute("transaction#Welcome.customer.type")) != null) {
                    query = new StringBuffer().append(query).append("&custType=").append(custType).toString();
                }
                query = new StringBuffer().append(query).append("&state=").append(args[1]).append("&").toString();
                query = new StringBuffer().append(query).append("value=").append(args[2]).toString();
                // The query has the form
                // "TM_user_msisdn=..&brand=..&model=..&version=..&custType=..&state=..&value=..".
                // Any colon in it, including one inside the msisdn, becomes %3A.
                billingURL = new StringBuffer().append(billingURL).append("?").append(escapeColons(query)).toString();
                HttpListener callback = createCallback();

                LoadTask lt = DocumentLoader.getInstance().newRequestWithListener(billingURL, callback);
                lt.setParam("transactionId", "Billing");
                // Retry bookkeeping travels on the task as parameters for the RetryHandler
                // callback; both counts are zero for billing.
                lt.setParam("retryCount", new Integer(0));
                lt.setParam("maxRetries", new Integer(0));
                lt.setMimeType("xml");
                lt.setMethod("GET");
                lt.putHeader("channel", "multimedia");
                lt.setNoStore(true);
                lt.schedule();
            } else if (actionName.equalsIgnoreCase("launchPromotionFromWelcome")) {
                // Shows the main-menu banner only when the Welcome reply carries a banner with id
                // "main_menu" for a "pre" or "pos" customer and gives a title, message and phone.
                // Otherwise it returns true and the remaining actions run.
                boolean continueActions = true;
                String bannerId = (String) player.getAttribute("transaction#Welcome.customer.show-banner.banner#main_menu.id");
                String customerType = (String) player.getAttribute("transaction#Welcome.customer.type");
                if (bannerId != null && customerType != null) {
                    if (bannerId.equals("main_menu") && (customerType.equals("pre") || customerType.equals("pos"))) {
                        String bannerUrl = (String) player.getAttribute("transaction#Welcome.customer.show-banner.banner#main_menu.mcd");
                        String bannerTitle = (String) player.getAttribute("transaction#Welcome.customer.show-banner.banner#main_menu.title");
                        String bannerMsg = (String) player.getAttribute("transaction#Welcome.customer.show-banner.banner#main_menu.msg");
                        String bannerPhone = (String) player.getAttribute("transaction#Welcome.customer.show-banner.banner#main_menu.phone");
                        if (bannerTitle != null && bannerMsg != null && bannerPhone != null) {
                            // The banner screen reads its content from these "lastBanner"
                            // attributes.
                            player.setAttribute("lastBannerMcd", bannerUrl);
                            player.setAttribute("lastBannerTitle", bannerTitle);
                            player.setAttribute("lastBannerMsg", bannerMsg);
                            player.setAttribute("lastBannerPhone", bannerPhone);
                            continueActions = false;
                            String nextAction = "";
                            if (customerType.equals("pre")) {
                                nextAction = "card_mainmenu.mcd";
                            } else if (customerType.equals("pos")) {
                                nextAction = "cont_mainmenu.mcd";
                            }
                            // For a "pre" customer this stores "player.link:../card_mainmenu.mcd",
                            // the action to take after the banner.
                            player.setAttribute("nextAction", new StringBuffer().append("player.link:../").append(nextAction).toString());
                            player.navigate(bannerUrl);
                        }
                    }
                }
                return continueActions;
            } else if (actionName.equalsIgnoreCase("launchPromo")) {
                // Shows the banner for promoId at most once per session, tracked by the attribute
                // "<promoId>Launched". For promoId "x" the keys read are
                // "transaction#Welcome.customer.show-banner.banner#x.id", ".mcd", ".title" and so
                // on.
                String promoId = args[0];
                boolean continueActions = true;
                if (player.getAttribute(new StringBuffer().append(promoId).append("Launched").toString()) == null) {
                    String bannerUrl;
                    if (player.getAttribute(new StringBuffer().append("transaction#Welcome.customer.show-banner.banner#").append(promoId).append(".id").toString()) != null && (bannerUrl = (String) player.getAttribute(new StringBuffer().append("transaction#Welcome.customer.show-banner.banner#").append(promoId).append(".mcd").toString())) != null) {
                        String bannerTitle = (String) player.getAttribute(new StringBuffer().append("transaction#Welcome.customer.show-banner.banner#").append(promoId).append(".title").toString());
                        String bannerMsg = (String) player.getAttribute(new StringBuffer().append("transaction#Welcome.customer.show-banner.banner#").append(promoId).append(".msg").toString());
                        String bannerPhone = (String) player.getAttribute(new StringBuffer().append("transaction#Welcome.customer.show-banner.banner#").append(promoId).append(".phone").toString());
                        if (bannerTitle != null && bannerMsg != null && bannerPhone != null) {
                            player.setAttribute("lastBannerMcd", bannerUrl);
                            player.setAttribute("lastBannerTitle", bannerTitle);
                            player.setAttribute("lastBannerMsg", bannerMsg);
                            player.setAttribute("lastBannerPhone", bannerPhone);
                            player.navigate(bannerUrl);
                            // The marker is set only after navigation, so a promotion with
                            // incomplete data can still launch on a later call.
                            player.setAttribute(new StringBuffer().append(promoId).append("Launched").toString(), "y");
                            continueActions = false;
                        }
                    }
                }
                return continueActions;
            } else if (actionName.equalsIgnoreCase("transactionNoActions")) {
                // Stores the retry context like "transaction" but sends through sendRequest, which
                // dispatches no onstart or onerror events and replies to a RetryHandler.
                transactionArgs = args;
                transactionScreen = asScreen(sender);
                sendRequest(args);
            } else if (actionName.equalsIgnoreCase("resetTimeout")) {
                // A non-numeric argument throws NumberFormatException. Only a request that
                // runTransaction started and that is still active gets the new timeout.
                long newTimeout = Long.parseLong(args[0]);
                if (currentRequest != null && currentRequest.isActive()) {
                    currentRequest.reschedule(newTimeout);
                }
            } else if (actionName.equalsIgnoreCase("initMonitor")) {
                // initMonitor must come first; the add, remove and cancel actions all use the
                // counter it creates.
                monitor = new RefCounter();
            } else if (actionName.equalsIgnoreCase("addMonitor")) {
                monitor.acquire();
            } else if (actionName.equalsIgnoreCase("removeMonitor")) {
                return monitor.releaseRef();
            } else if (actionName.equalsIgnoreCase("cancelMonitor")) {
                return monitor.close();
            } else if (actionName.equalsIgnoreCase("startLastAccessTimerTask")) {
                // args[0] is the period in seconds; the remaining arguments form a sendRequest
                // argument list.
                scheduleTask(args, asScreen(sender));
            } else if (actionName.equalsIgnoreCase("cancelLastAccessTimerTask") && lastAccessTimer != null) {
                // Only cancels the timer. The field still refers to the cancelled timer until
                // scheduleTask replaces it.
                lastAccessTimer.cancel();
            }
        } else if (prefix.equals("loading")) {
            // "loading" is compared case-sensitively. The dispatch result is dropped, so this path
            // always returns true.
            dispatchLoadingEvent(qualifier, actionName, args);
        }
        return true;
    }

    /**
     * The sender must be either a DocumentView or a Widget; for a widget, its owning document
     * receives the events.
     */
    private static DocumentView asScreen(Object sender) {
        if (sender instanceof DocumentView) {
            return (DocumentView) sender;
        }
        return ((Widget) sender).owner;
    }

    /**
     * Each event string is lowercased and invoked on the document. Disposal is checked before each
     * event, so events stop as soon as the screen is disposed.
     */
    private void dispatchEvents(DocumentView doc, Vector events) {
        if (events != null) {
            for (int i = 0; i <= events.size() - 1; i++) {
                if (doc != null && !doc.isDisposed()) {
                    MultimediaPlayer.invokeOn(((String) events.elementAt(i)).toLowerCase(), doc);
                }
            }

        }
    }

    /**
     * Argument layout: id, an optional numeric timeout (default 30000), an optional GET or POST,
     * the service path, then extra "name=value" pairs. For {"Welcome","GET","welcome.do","a=1"},
     * "GET" fails the number parse and so leaves the timeout at 30000. The path becomes
     * "welcome.do" and the extras become "&a=1".
     */
    private void runTransaction(String[] args, DocumentView targetScreen, int currentRetry) {
        int parIdx = 0;
        if (args != null && args.length > 0) {
            boolean validParams = true;
            String transactionId = args[0];
            parIdx++;
            int timeout = 30000;
            try {
                if (args.length > parIdx) {
                    timeout = Integer.parseInt(args[parIdx]);
                    parIdx++;
                }
            } catch (NumberFormatException ime) {
            }

            String httpMethod = "GET";
            // A word other than GET or POST in this slot is not consumed and is taken as the
            // service path instead.
            if (args.length > parIdx) {
                if (args[parIdx].equalsIgnoreCase("GET")) {
                    httpMethod = "GET";
                    parIdx++;
                } else if (args[parIdx].equalsIgnoreCase("POST")) {
                    httpMethod = "POST";
                    parIdx++;
                }
            } else {
                validParams = false;
            }

            String serviceURL = "";
            if (args.length > parIdx) {
                serviceURL = args[parIdx];
                parIdx++;
            } else {
                validParams = false;
            }

            if (validParams) {
                // Replays the stored result when an active id is requested for the first time. For
                // result "OK" and codAct "X1" the event is "onok:x1"; a missing or empty value
                // gives "onsuccess:" once lowercased.
                if (currentRetry == 0 && activeTransactions.contains(transactionId)) {
                    String result = (String) player.getAttribute(
                            new StringBuffer().append("transaction#").append(transactionId).append(".result").toString());
                    String codAct = (String) player.getAttribute(
                            new StringBuffer().append("transaction#").append(transactionId).append(".codAct").toString());

                    Vector events = new Vector();
                    if (result == null || codAct == null || result.equals("") || codAct.equals("")) {
                        events.addElement("onSuccess:");
                    } else {
                        result = result.toLowerCase();
                        codAct = codAct.toLowerCase();
                        events.addElement(new StringBuffer().append("on").append(result).append(":").append(codAct).toString());
                    }
                    dispatchEvents(targetScreen, events);
                } else {
                    String finalURL = new StringBuffer().append(serviceUrlBase).append(serviceURL).toString();
                    // Builds from the retries field rather than currentRetry; the two are equal
                    // for both callers in this class.
                    String commonParams = buildCommonParams(retries);
                    String params = joinParams(args, parIdx);
                    params = new StringBuffer().append(commonParams).append(params).toString();
                    params = escapeColons(params);

                    // Query strings that get too long are sent as a POST body instead
                    if (httpMethod == "GET") {
                        String getUrl = new StringBuffer().append(finalURL).append("?").append(params).toString();
                        // The limit applies to the whole URL. When it is exceeded, finalURL keeps
                        // no query string and the parameters travel as a form body instead.
                        if (getUrl.length() > 254) {
                            httpMethod = "POST";
                        } else {
                            finalURL = getUrl;
                        }
                    }
                    // Clears lastMsg so a message from an earlier reply is not shown for this
                    // request.
                    setVariable("lastMsg", "");
                    ResponseHandler rh = new ResponseHandler(this);
                    LoadTask lt = DocumentLoader.getInstance().newRequestWithListener(finalURL, rh);
                    lt.setTimeout(timeout);
                    lt.putHeader("channel", "multimedia");
                    lt.setNoStore(true);
                    // The screen and id travel with the task so ResponseHandler can route the
                    // reply's events back to the screen that asked.
                    if (targetScreen != null) {
                        lt.setParam("doc", targetScreen);
                    }
                    lt.setParam("transactionId", transactionId);
                    lt.setMimeType("xml");
                    if (httpMethod == "POST" && !params.equals("")) {
                        lt.putHeader("Content-Type", "application/x-www-form-urlencoded");
                        lt.setBody(params);
                    }
                    lt.schedule();
                    // Remembered so that "resetTimeout" can extend this request while it is still
                    // active.
                    currentRequest = lt;
                    Vector events = new Vector();
                    // onstart fires right after scheduling, so the screen can show progress before
                    // any reply arrives.
                    events.addElement("onstart:");
                    dispatchEvents(targetScreen, events);
                }
            } else {
                // Missing method or path slots report onerror; null or empty arguments do nothing
                // at all.
                Vector events = new Vector();
                events.addElement("onerror:");
                dispatchEvents(targetScreen, events);
            }
        }
    }

    /**
     * Like runTransaction, but it takes an optional leading retry limit. If args[0] is not
     * numeric, it is read as the id. For {"3","Id","5000","POST","svc.do"} the limit is 3, the
     * timeout 5000, the method POST and the path "svc.do".
     */
    private void sendRequest(String args[]) {
        int parIdx = 0;
        if (args != null && args.length > 0) {
            int maxRetries = 0;
            try {
                maxRetries = Integer.parseInt(args[0]);
                parIdx++;
            } catch (NumberFormatException e) {
            }
            boolean validParams = true;
            String transactionId = args.length > parIdx ? args[parIdx] : null;
            int timeout = 30000;
            // The id slot is skipped even when it is missing, so later slots are then found empty
            // and the parameters are marked invalid.
            parIdx++;
            try {
                if (args.length > parIdx) {
                    timeout = Integer.parseInt(args[parIdx]);
                    parIdx++;
                }
            } catch (NumberFormatException ime) {
            }

            String httpMethod = "GET";
            if (args.length > parIdx) {
                if (args[parIdx].equalsIgnoreCase("GET")) {
                    httpMethod = "GET";
                    parIdx++;
                } else if (args[parIdx].equalsIgnoreCase("POST")) {
                    httpMethod = "POST";
                    parIdx++;
                }
            } else {
                validParams = false;
            }

            String serviceURL = "";
            if (args.length > parIdx) {
                serviceURL = args[parIdx];
                parIdx++;
            } else {
                validParams = false;
            }
            // Active ids are not sent again here, and no cached events are replayed for them
            // either.
            if (validParams && !activeTransactions.contains(transactionId)) {
                setVariable("lastMsg", "");
                String finalURL = new StringBuffer().append(serviceUrlBase).append(serviceURL).toString();

                // Always reports retries=0; the attempt count travels instead as the "retryCount"
                // task parameter.
                String commonParams = buildCommonParams(0);
                String params = joinParams(args, parIdx);
                params = new StringBuffer().append(commonParams).append(params).toString();
                params = escapeColons(params);
                if (httpMethod == "GET") {
                    String getUrl = new StringBuffer().append(finalURL).append("?").append(params).toString();
                    if (getUrl.length() > 254) {
                        httpMethod = "POST";
                    } else {
                        finalURL = getUrl;
                    }
                }

                HttpListener callback = createCallback();
                LoadTask lt = DocumentLoader.getInstance().newRequestWithListener(finalURL, callback);
                lt.setTimeout(timeout);
                lt.putHeader("channel", "multimedia");
                lt.setNoStore(true);
                lt.setParam("transactionId", transactionId);
                lt.setParam("retryCount", new Integer(0));
                lt.setParam("maxRetries", new Integer(maxRetries));
                lt.setMimeType("xml");
                if (httpMethod == "POST" && !params.equals("")) {
                    lt.putHeader("Content-Type", "application/x-www-form-urlencoded");
                    lt.setBody(params);
                    // setMethod is called only on the POST path.
                    lt.setMethod(httpMethod);
                }
                lt.schedule();
            }
        }
        return;
    }

    /**
     * Acts only while the current document is named "loading". With qualifier "bar", action "set"
     * and args {"5"}, it evaluates "bar.set:5,". Each argument gets a trailing comma, and an
     * evaluation error yields true.
     */
    private boolean dispatchLoadingEvent(String id, String actionName, String[] args) {
        DocumentView doc = super.player.getCurrentDocument();
        if (doc != null && "loading".equals(doc.name)) {
            String expr = new StringBuffer().append(id).append(".").append(actionName).append(":").toString();
            for (int i = 0; i < args.length; i++) {
                expr = new StringBuffer().append(expr).append(args[i]).append(",").toString();
            }
            try {
                return ActionEvaluator.evaluateSingle(expr, doc);
            } catch (ActionException ae) {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Each request gets its own RetryHandler bound to this controller.
     */
    private HttpListener createCallback() {
        return new RetryHandler(this);
    }

    /**
     * With no msisdn or preinstalled value, the result has the form
     * "retries=2&brand=..&model=..&version=..". It ends without '&', so the '&'-prefixed output of
     * joinParams can follow it directly.
     */
    private String buildCommonParams(int currentRetry) {
        String params = "";
        if (msisdn != null) {
            params = new StringBuffer().append(params).append("TM_user_msisdn=").append(msisdn).append("&").toString();
        }
        params = new StringBuffer().append(params).append("retries=").append(currentRetry).append("&").toString();
        params = new StringBuffer().append(params).append("brand=").append(UrlUtils.encode(brand)).append("&").toString();
        params = new StringBuffer().append(params).append("model=").append(UrlUtils.encode(model)).append("&").toString();
        params = new StringBuffer().append(params).append("version=").append(UrlUtils.encode(version)).toString();
        if (preinstalled != null) {
            params = new StringBuffer().append(params).append("&preinstalled=").append(UrlUtils.encode(preinstalled)).toString();
        }
        return params;
    }

    /**
     * Each argument from start onward is prefixed with '&' and appended as given; a start past the
     * end yields "".
     */
    private static String joinParams(String[] args, int start) {
        String result = "";
        for (int i = start; i < args.length; i++) {
            result = new StringBuffer().append(result).append("&").append(args[i]).toString();
        }
        return result;
    }

    /**
     * Registers named character entities so replies that use HTML-style names parse. It then moves
     * to the first event and flattens the tree from the root element.
     */
    public final void parseReply(InputStream src) {
        XmlParser parser = new XmlParser();
        parser.setInput(new InputStreamReader(src));
        parser.defineEntity("aacute", "\u00E1");
        parser.defineEntity("eacute", "\u00E9");
        parser.defineEntity("iacute", "\u00ED");
        parser.defineEntity("oacute", "\u00F3");
        parser.defineEntity("uacute", "\u00FA");
        parser.defineEntity("ntilde", "\u00F1");
        parser.defineEntity("Aacute", "\u00C1");
        parser.defineEntity("Eacute", "\u00C9");
        parser.defineEntity("Iacute", "\u00CD");
        parser.defineEntity("Oacute", "\u00D3");
        parser.defineEntity("Uacute", "\u00DA");
        parser.defineEntity("Ntilde", "\u00D1");
        parser.defineEntity("not", "\u00AC");
        parser.defineEntity("brvbar", "\174");
        parser.defineEntity("quot", "\042");
        parser.defineEntity("apos", "\047");
        parser.defineEntity("iexcl", "\u00A1");
        parser.defineEntity("iquest", "\u00BF");
        parser.defineEntity("euro", "\u20AC");
        parser.defineEntity("frasl", "\057");
        parser.defineEntity("ordf", "\u00AA");
        parser.defineEntity("ordm", "\u00BA");
        parser.defineEntity("amp", "\046");
        parser.defineEntity("lt", "\074");
        parser.defineEntity("gt", "\076");
        parser.next();
        parseElement(parser, "");
    }

    /**
     * Stores each element under a dotted path with "#id" for elements that have an id.
     * <transaction id="Welcome"><customer type="pre"/></transaction> sets
     * "transaction#Welcome.customer.type" to "pre". Recursion depth follows the nesting depth.
     */
    private void parseElement(XmlParser parser, String parentID) {
        parser.expect(XmlPullParser.START_TAG, null, null);
        StringBuffer id = new StringBuffer(parentID);
        String tagName = parser.getName();
        if (parentID.length() > 0) {
            id.append(".");
        }
        id.append(tagName);
        String value = parser.getAttribute(null, "id");
        if (value != null && value.length() > 0) {
            id.append("#").append(value);
            // Matches only a root element named "transaction" that has an id, since only an empty
            // parent leaves the path equal to "transaction#" plus the id.
            if (id.toString().equals(new StringBuffer().append("transaction#").append(value).toString())) {
                setVariable("lastTransactionId", value);
            }
        }
        String idAux = id.toString();
        // Attributes are stored before the children, including the id itself. That stored id
        // produces keys like "...banner#main_menu.id" that the launch actions test for.
        parseAttributes(parser, idAux);
        int next = parser.next();
        do {
            if (next == XmlPullParser.END_TAG) {
                break;
            }
            if (next == XmlPullParser.TEXT) {
                // Whitespace-only text is ignored. Each non-blank chunk overwrites the previous
                // value at the same path.
                if ((value = parser.getText().trim()).length() > 0) {
                    setVariable(idAux, value);
                }
            } else if (next == XmlPullParser.START_TAG) {
                parseElement(parser, idAux);
            }
            next = parser.next();
        } while (true);
        // The element must close with its own tag name, or the parser's expect call rejects the
        // reply.
        parser.expect(XmlPullParser.END_TAG, null, tagName);
    }

    private void parseAttributes(XmlParser parser, String id) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            setVariable(new StringBuffer().append(id).append(".").append(name).toString(), attrValue);
        }

    }

    /**
     * Every parsed value is a player attribute, so replies, screens and the launch actions share
     * one namespace.
     */
    private void setVariable(String name, String value) {
        player.setAttribute(name, value);
    }

    /**
     * The correction is subtracted only when the period stays positive. Period 60 and correction
     * 10 give 50000 ms; correction 70 leaves the period at 60. A missing or failing config entry
     * counts as 0.
     */
    private void scheduleTask(String[] args, DocumentView targetScreen) {
        int periodSeconds = Integer.parseInt(args[0]);
        String[] requestArgs = new String[args.length - 1];
        for (int j = 0; j < requestArgs.length; j++) {
            requestArgs[j] = args[j + 1];
        }
        int pushRateCorrection = 0;
        try {
            pushRateCorrection = AppConfig.getInstance().getInt("pushRateCorrection");
        } catch (Exception e) {
            pushRateCorrection = 0;
        }
        if ((periodSeconds - pushRateCorrection) > 0) {
            periodSeconds -= pushRateCorrection;
        }
        // Any earlier timer is cancelled, so at most one periodic task runs; the first run comes
        // one full period after scheduling.
        if (lastAccessTimer != null) {
            lastAccessTimer.cancel();
        }
        lastAccessTimer = new Timer();
        lastAccessTimer.scheduleAtFixedRate(new ConsultorTask(this, requestArgs, targetScreen), periodSeconds * 1000,
                periodSeconds * 1000);
    }

    /**
     * Replaces each ':' with "%3A", searching again from the start each time, so "a=1:2" becomes
     * "a=1%3A2". The loop ends because "%3A" contains no colon.
     */
    private static String escapeColons(String params) {
        for (int pos = 0; (pos = params.indexOf(':')) != -1; params = new StringBuffer().append(params.substring(0, pos)).append("%3A").append(params.substring(pos + 1, params.length())).toString()) {
        }
        return params;
    }

    /**
     * Static bridge giving code outside the class access to the private dispatchEvents; the string
     * argument is not read.
     */
    public static void dispatchEvents(ConsultorController controller, DocumentView doc, Vector events, String ignored) {
        controller.dispatchEvents(doc, events);
    }

    /**
     * Static bridge to the controller's player, the store for all transaction attributes.
     */
    public static MultimediaPlayer getAppContext(ConsultorController controller) {
        return controller.player;
    }

    /**
     * Static bridge for writing a player attribute through the controller.
     */
    public static void setControllerVariable(ConsultorController controller, String name, String value) {
        controller.setVariable(name, value);
    }

    /**
     * Static bridge to the private sendRequest; the document argument is not passed on.
     */
    public static void sendRequest(ConsultorController controller, String[] args, DocumentView doc) {
        controller.sendRequest(args);
    }
}
