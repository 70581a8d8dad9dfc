/*
 * Handles the actions of the customer-care screens. init opens an SMS push listener from the
 * MIDlet-Push-1 property and registers sub-controllers for the validation, consult, loading,
 * tarifas and audio action prefixes. handleAction dispatches on the action name to read and write
 * player attributes and to update widgets in the current document view. Many branches report their
 * outcome by building event names such as "onEquals:" or "switch_x_y:" and passing them,
 * lowercased, to player.invokeAction through addEvents. Attributes keyed "transaction#..." are
 * read as the results of earlier transactions, and an incoming text message can hand a link to the
 * platform and end the app.
 */
package com.syravik.micro.mmc.tmecustomercare;

import com.syravik.micro.mmc.tmecustomercare.validation.FormValidatorController;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import app.media.ActionEvaluator;
import app.media.ActionException;
import app.media.AppConfig;
import app.media.AudioHandler;
import app.media.BaseController;
import app.media.TextFieldBase;
import app.media.InputWidget;
import app.media.CacheManager;
import app.media.Clip;
import app.media.DocumentView;
import app.media.InfoLabel;
import app.media.MultimediaPlayer;
import app.media.Widget;

public class CCController extends BaseController implements MessageListener {
    private FormValidatorController validationController;
    private ConsultorController consultorController;
    private TarifasController tarifasController;
    /**
     * Stays null when the push property is missing or the connection can't be opened; no messages
     * are received then.
     */
    private MessageConnection messageConnection;


    public CCController() {
        super();
    }

    public void init(MultimediaPlayer player) {
        super.init(player);
        // Starts as "n" and becomes "y" only when notifyIncomingMessage receives a message.
        super.player.setAttribute("pushWakeUp", "n");
        try {
            String pushEntry = super.player.midlet.getAppProperty("MIDlet-Push-1");
            // push entry: "<connection URL>, <class>"
            if ((pushEntry != null) && (pushEntry.indexOf(',') > 0)) {
                this.messageConnection = (MessageConnection)Connector.open(pushEntry.substring(0, pushEntry.indexOf(',')));
                if (messageConnection != null) {
                    messageConnection.setMessageListener(this);
                }
            }
        } catch (Throwable th) {
            // ignore
        }

        // The push setup above swallows any Throwable, so these registrations run even when
        // opening the connection fails.
        validationController = new FormValidatorController();
        validationController.setContext(super.player);
        ActionEvaluator.registerHandler("validation", validationController);
        consultorController = new ConsultorController();
        consultorController.init(super.player);
        ActionEvaluator.registerHandler("consult", consultorController);
        // The same consultor instance serves two prefixes, so both consult and loading actions
        // reach it.
        ActionEvaluator.registerHandler("loading", consultorController);

        tarifasController = new TarifasController();
        tarifasController.init(super.player);
        ActionEvaluator.registerHandler("tarifas", tarifasController);
        
        ActionEvaluator.registerHandler("audio", new AudioHandler());
    }

    /**
     * success stays true unless setVarFromInput, setInnerText or reformatExpirationDate clears it;
     * unmatched action names also return true, and names are compared ignoring case.
     */
    public boolean handleAction(String prefix, String qualifier, String action, String[] actionParams, Object context) {
        boolean success = true;
        if (action.equalsIgnoreCase("setVarFromInput")) {
            // actionParams[0] -> variable
            if (actionParams.length > 0) {
                // With a parameter the value goes to that attribute; without one, setVariable
                // falls back to the field's own name.
                success = setVariable(context, actionParams[0]);
            } else {
                success = setVariable(context, null);
            }
        } else if (action.equalsIgnoreCase("setInnerText")) {
            // actionParams[0] -> widgetId actionParams[1] -> innerText
            if ((actionParams.length > 0)) {
                // success becomes true only when the target widget exists and is an InputWidget or
                // InfoLabel; other widget types are left unchanged.
                success = false;
                String widgetId = actionParams[0];
                String innerText = "";
                if (actionParams.length >= 2) {
                    innerText = actionParams[1];
                }
                if (actionParams.length >= 3) {
                    String format = actionParams[2];
                    if (format.equals("date")) {
                        // Reorders an eight-character value by character position, e.g. "abcdefgh"
                        // becomes "gh/ef/abcd"; shorter text is shown unchanged.
                        if (innerText.length() > 7) {
                            innerText = innerText.substring(6,8) + "/" + innerText.substring(4,6) + "/" + innerText.substring(0,4);
                        }
                    } else if (format.equals("euros")) {
                        // A value such as " 12.5 " becomes "12.5 €", while blank text becomes an
                        // empty string.
                        innerText = ((innerText != null) && (innerText.trim().length() > 0)) ? innerText.trim() + " \u20AC" : "";
                    }
                }
                DocumentView form = toForm(context);
                Widget widget = form.findNode(widgetId);
                if (widget != null) {
                    if (widget instanceof InputWidget) {
                        ((InputWidget)widget).setValue(innerText);
                        success = true;
                    } else if (widget instanceof InfoLabel) {
                        ((InfoLabel)widget).setText(innerText);
                        success = true;
                    }
                }
            }
        } else if (action.equalsIgnoreCase("setCustomerType")) {
            // The customer-type attribute must be set, since equalsIgnoreCase is called on it;
            // pre, pos and emp map to card, cont and emp and to the matching main-menu URL
            // resolved through the cache manager, and any other value changes nothing.
            String customerType = (String)super.player.getAttribute("transaction#Welcome.customer.type");
            CacheManager cacheManager = CacheManager.getInstance();
            if (customerType.equalsIgnoreCase("pre")) {
                super.player.setAttribute("customerType", "card");
                super.player.homeUrl = cacheManager.resolveUrl("/card_mainmenu.mcd");
            } else if (customerType.equalsIgnoreCase("pos")) {
                super.player.setAttribute("customerType", "cont");
                super.player.homeUrl = cacheManager.resolveUrl("/cont_mainmenu.mcd");
            } else if (customerType.equalsIgnoreCase("emp")) {
                super.player.setAttribute("customerType", "emp");
                super.player.homeUrl = cacheManager.resolveUrl("/emp_mainmenu.mcd");
            }
        } else if (action.equalsIgnoreCase("compareValues")) {
            // actionParams[0], actionParams[1] -> values to compare
            String events = "onDifferent:";
            // Exactly one event is raised: "onDifferent:" unless two parameters are given and they
            // match ignoring case, so fewer than two parameters always count as different.
            Vector eventsVector = new Vector();
            if ((actionParams.length > 1)) {
                String value1 = actionParams[0];
                String value2 = actionParams[1];
                // With the idrequest option both values are reduced to digits first, so "12-345"
                // and "12 345" compare equal.
                if (actionParams.length > 2 && actionParams[2].equalsIgnoreCase("idrequest")) {
                    value1 = digitsOnly(value1);
                    value2 = digitsOnly(value2);
                }
                if ((value1).equalsIgnoreCase(value2)) {
                    events = "onEquals:";
                }
                eventsVector.addElement(events);

            } else {
                eventsVector.addElement(events);
            }
            
            // addEvents lowercases the name, so the document sees "onequals:" or "ondifferent:".
            addEvents(toForm(context), eventsVector);
        } else if (action.equalsIgnoreCase("setPopupTR")) {
            DocumentView form = toForm(context);
            // The casts expect these ids to be a Clip and a TextFieldBase; a missing node is
            // skipped.
            Clip x_character = (Clip)form.findNode("x_character");
            if (x_character != null) {
                x_character.shown = true;
            }
            TextFieldBase idField = (TextFieldBase)form.findNode("identificacion");
            if (idField != null) {
                idField.setState((short) 25);
            }            
            
        } else if (action.equalsIgnoreCase("onInitSaldo")) {
            // Here the context is cast straight to DocumentView instead of going through toForm,
            // and the balance attribute must parse as a float: "1.5" plays the menu and focuses
            // pos1, while "2" does nothing.
            DocumentView v = (DocumentView)context;
            if (super.player.getAttribute("transaction#GetSaldo.saldo") != null &&
                Float.parseFloat((String)super.player.getAttribute("transaction#GetSaldo.saldo")) < 2) {
                Clip menu = (Clip)v.findNode("menu");
                menu.play();
                try {
                    // A failed focus is ignored, so the menu still plays.
                    v.focusNode("pos1");
                } catch (ActionException ex) {
                    
                }
            }
        } else if (action.equalsIgnoreCase("updateDatosBancariosForm")) {
            // Compares the four bank fields with the loaded bank data; a change in any one enables
            // btn_aceptar and shows frame 62, otherwise it is disabled and shows frame 61.
            DocumentView form = ((Widget)context).owner;
            boolean isModified = false;
            String bankEntity = ((InputWidget)form.findNode("bank_entity")).getValue();
            // The field values must be non-null; a missing transaction attribute makes
            // equalsIgnoreCase false, which counts as modified.
            if (!bankEntity.equalsIgnoreCase((String)super.player.getAttribute("transaction#GetBankData.codBanco"))) {
                isModified = true;
            }
            String bankBranch = ((InputWidget)form.findNode("bank_branch")).getValue();
            if (!bankBranch.equalsIgnoreCase((String)super.player.getAttribute("transaction#GetBankData.codSucursal"))) {
                isModified = true;
            }
            String bankCd = ((InputWidget)form.findNode("bank_cd")).getValue();
            if (!bankCd.equalsIgnoreCase((String)super.player.getAttribute("transaction#GetBankData.digControl"))) {
                isModified = true;
            }
            String bankAccount = ((InputWidget)form.findNode("bank_account")).getValue();
            if (!bankAccount.equalsIgnoreCase((String)super.player.getAttribute("transaction#GetBankData.codCuenta"))) {
                isModified = true;
            }
            Clip btnAceptar = (Clip)form.findNode("btn_aceptar");
            if (isModified) {
                btnAceptar.gotoFrame(62);
                btnAceptar.focusable = true;
                btnAceptar.disabled = false;
            } else {
                btnAceptar.gotoFrame(61);
                btnAceptar.focusable = false;
                btnAceptar.disabled = true;
            }
        } else if (action.equalsIgnoreCase("updateMiFavoritoModificacion")) {
            // Works the same way as the bank form, with one phone field against the stored phone
            // and frames 37 and 36 for the aceptar clip.
            DocumentView form = ((Widget)context).owner;
            boolean isModified = false;
            String personalPhone = ((InputWidget)form.findNode("mi_favorito")).getValue();
            if (!personalPhone.equalsIgnoreCase((String)super.player.getAttribute("transaction#MiFavorito.phone"))) {
                isModified = true;
            }
            Clip btnAceptar = (Clip)form.findNode("aceptar");
            if (isModified) {
                btnAceptar.gotoFrame(37);
                btnAceptar.focusable = true;
                btnAceptar.disabled = false;
            } else {
                btnAceptar.gotoFrame(36);
                btnAceptar.focusable = false;
                btnAceptar.disabled = true;
            }
        } else if (action.equalsIgnoreCase("reformatExpirationDate")) {
            // The context must be a Clip, and actionParams[0] names an InputWidget in its owning
            // view.
            String widgetId = actionParams[0];
            Clip clip = (Clip)context;
            DocumentView form = clip.owner;
            InputWidget widget = (InputWidget)form.findNode(widgetId);
            String dateStr = widget.getValue();
            success = false;
            if (dateStr != null) {
                // Four characters swap halves ("abcd" becomes "cdab"); six characters take the
                // last two and then the first two ("abcdef" becomes "efab"). Either result is
                // stored as recharge_expires_yymm.
                if (dateStr.length() == 4) {
                    // MMAA
                    dateStr = dateStr.substring(2, 4) + dateStr.substring(0, 2);
                    super.player.setAttribute("recharge_expires_yymm", dateStr);
                    success = true;
                } else if (dateStr.length() == 6) {
                    // MMYYAA
                    dateStr = dateStr.substring(4, 6) + dateStr.substring(0, 2);
                    super.player.setAttribute("recharge_expires_yymm", dateStr);
                    success = true;
                } else {
                    // Null input or any other length leaves the attribute untouched and reports
                    // failure.
                    success = false;
                }
            }
        } else if (action.equalsIgnoreCase("checkAndGo")) {
            // actionParams[0] -> attributeName,
            // actionParams[1] -> attributeValue,
            String attributeName = actionParams[0];
            // Both parameters are required; e.g. name "plan", value "A" and a stored "A" raise
            // "checkplan_a:", while any other or missing value raises "checkplan_not_a:".
            String attributeValue = actionParams[1];
            DocumentView form = toForm(context);
            String valueInContext = (String)form.getProperty(attributeName);
            // A form property of the same name takes precedence over the player attribute.
            if (valueInContext == null) { // buscarlo en el contexto general del controlador
                valueInContext = (String)super.player.getAttribute(attributeName);
            }
            Vector eventVector = new Vector(1);
            if (valueInContext != null && valueInContext.equals(attributeValue)) {
                eventVector.addElement("check" + attributeName + "_" + attributeValue + ":");
            } else {
                eventVector.addElement("check" + attributeName + "_not_" + attributeValue + ":");
            }
            addEvents(toForm(context), eventVector);
        } else if (action.equalsIgnoreCase("switchAndGo")) {
            // actionParams[0] -> attributeName,
            String attributeName = actionParams[0];
            // For name "mode" and stored value "Fast" the event is "switch_mode_fast:"; with no
            // value in the form or the player it is "switch_mode_default:".
            DocumentView form = toForm(context);
            String valueInContext = (String)form.getProperty(attributeName);
            if (valueInContext == null) { // buscarlo en el contexto general del controlador
                valueInContext = (String)super.player.getAttribute(attributeName);
            }
            Vector eventVector = new Vector(1);
            if (valueInContext != null) {
                eventVector.addElement("switch_" + attributeName + "_" + valueInContext + ":");
            } else { //default
                eventVector.addElement("switch_" + attributeName + "_DEFAULT:");
            }
            addEvents(toForm(context), eventVector);
        } else if (action.equalsIgnoreCase("isEmpty")) {
            // actionParams[0] -> attributeName,
            String attributeName = actionParams[0];
            // Unlike checkAndGo and switchAndGo, only player attributes are consulted; null and ""
            // both count as empty.
            Vector eventVector = new Vector(1);
            String valueInContext = (String)super.player.getAttribute(attributeName);
            if (valueInContext == null || valueInContext.equals("")) {
                eventVector.addElement(attributeName + "_isEmpty_true:");
            } else {
                eventVector.addElement(attributeName + "_isEmpty_false:");
            }
            addEvents(toForm(context), eventVector);
        } else if (action.equalsIgnoreCase("initPuntos")) {
            
            // The layout changes only when there are no expiring points: the expiry box and the b
            // menu are hidden, the a menu is shown, pos1_a and pos2_a are enabled and pos1_b and
            // pos2_b are disabled. Otherwise the view keeps its existing state.
            String puntos = (String)super.player.getAttribute("transaction#GetPointsInfo.puntosCaducables");
            if (puntos == null || "".equals(puntos)) {
                DocumentView form = toForm(context);
                Widget widget = form.findNode("box_caduca_clip");
                // Each lookup tolerates a missing or non-Clip node, so any of these ids may be
                // absent.
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).setShown(false);
                    
                }                
                widget = form.findNode("menu_a");
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).setShown(true);
                }                
                widget = form.findNode("menu_b");
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).setShown(false);
                }                
                widget = form.findNode("pos1_a");
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).disabled = false;
                }                
                widget = form.findNode("pos2_a");
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).disabled = false;
                }                
                widget = form.findNode("pos1_b");
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).disabled = true;
                }                
                widget = form.findNode("pos2_b");
                if ((widget != null) && (widget instanceof Clip)) {
                    ((Clip)widget).disabled = true;
                }   
            }            
        } else if (action.equalsIgnoreCase("dispatchOpCodeEvents")) {
            this.dispatchOpCodeEvent(context);
        } else if (action.equalsIgnoreCase("dispatchEvent")) {
            // The event goes to the player's current document, not to the view that owns the
            // context.
            MultimediaPlayer.invokeOn(actionParams[0], super.player.getCurrentDocument());
        }

        return success;
    }
    
    /**
     * The arguments are not used; the result is false only when avoidPrefetchNotifications equals
     * "true" ignoring case, and true when it is absent or any other value.
     */
    public boolean accept(int code, int progress, int processed, int total) {
        if ((super.player.getAttribute("avoidPrefetchNotifications")) != null &&
             ((String)super.player.getAttribute("avoidPrefetchNotifications")).equalsIgnoreCase("true")) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Accepts either a view or a widget inside one; any other object fails the Widget cast.
     */
    private static DocumentView toForm(Object widget) {
        if (widget instanceof DocumentView) {
            return (DocumentView)widget;
        } else {
            return ((Widget)widget).owner;
        }
    }
    
    /**
     * Each event is lowercased and invoked in vector order against the same form; a null vector
     * raises nothing.
     */
    private void addEvents(DocumentView form, Vector eventsVector) {
        
        if (eventsVector != null) {
            // pueden ser mas de un evento, hay que diferenciarlos con un vector
            for (int i = 0; i <= (eventsVector.size() - 1); i++) {
                super.player.invokeAction(((String)eventsVector.elementAt(i)).toLowerCase(), form);
            }
            
        }
    }
    
    /**
     * Keeps only ASCII digits in their order, so "A-12 3" becomes "123" and a value with no digits
     * becomes "".
     */
    private static String digitsOnly(String value) {
        StringBuffer sb = new StringBuffer();
        char[] valueArray = value.toCharArray();
        for (int i = 0; i < valueArray.length; i++) {
            char c = valueArray[i];
            if ((c >= '0') && (c <= '9')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Only an InputWidget context can be stored; anything else returns false and stores nothing.
     */
    private boolean setVariable(Object context, String attributeName) {
        if (context instanceof InputWidget) {
            InputWidget field = ((InputWidget)context);
            if (attributeName == null) {
                attributeName = field.name;
            }
            super.player.setAttribute(attributeName, field.getValue());
            return true;
        }
        return false;
    }
    
    private void dispatchOpCodeEvent(Object context) {
        // The attribute must be set; "y" or "n" in either case raises "onopcodeevents:y" or
        // "onopcodeevents:n" on the context widget's owner, and any other value raises nothing.
        String opActiva = (String)super.player.getAttribute("transaction#GetOpCode.opActiva");
        if (opActiva.equalsIgnoreCase("y")) {
            super.player.invokeAction(("onOpCodeEvents:" + "y").toLowerCase(), ((Widget)context).owner);
        } else if (opActiva.equalsIgnoreCase("n")) {
            super.player.invokeAction(("onOpCodeEvents:" + "n").toLowerCase(), ((Widget)context).owner);
        }
    }
    
    public void notifyIncomingMessage(MessageConnection conn) {
        try {
            // If receive throws, the exception is swallowed below and pushWakeUp is left as it
            // was.
            Message message = conn.receive();
            // Set for any received message, whether or not it carries a usable link.
            super.player.setAttribute("pushWakeUp", "y");

            if (message instanceof TextMessage) {
                TextMessage textMessage = (TextMessage)message;
                String payload = textMessage.getPayloadText();
                // skip the prefix and the blanks after it; only web addresses (http, https) are opened
                String urlPart = payload.startsWith("movistar link:") ? payload.substring(14).trim() : "";
                String lowerUrl = urlPart.toLowerCase();

                // The scheme test ignores case, but urlPart is passed on with its original case.
                if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                    // set internal url action
                    String sAppRequestExit = AppConfig.getInstance().getProperty("sms.exitOnAppRequest", 2);
                    // A missing setting means exit; otherwise the app exits only when the setting
                    // is "true" after trimming and lowercasing.
                    boolean bAppRequestExit = sAppRequestExit == null ? true : ("true".equals(sAppRequestExit.trim().toLowerCase()));
                    super.player.disableUpdates();
                    super.player.setAttribute("SMSAction", "application.exit");
                    // platformRequestAndExit exits on its own when exit is configured or the
                    // platform requires it.
                    super.player.midlet.platformRequestAndExit(urlPart, bAppRequestExit);

                    if (bAppRequestExit) {
                        super.player.midlet.notifyDestroyed();
                    }
                }
            }
        } catch (InterruptedIOException ie) {
            // the connection has timed out
        } catch (IOException e) {
        }
    }
    
}
