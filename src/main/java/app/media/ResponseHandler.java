/*
 * Turns each state change of an HTTP load task into named events, sent to the controller for the
 * document stored in the task's "doc" parameter and tagged with its transactionId. A completed
 * reply is parsed by the controller, and the controller's application context then gives the
 * result code, action code and message for that transaction, which choose the event name. States 4
 * to 6 raise error or timeout events that carry the controller's retry count. Each of states 3 to
 * 6 adds "onEnd:" last and cancels the task.
 */
package app.media;

import com.syravik.micro.mmc.tmecustomercare.ConsultorController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResponseHandler implements HttpListener {
    private final ConsultorController controller;

    public ResponseHandler(ConsultorController controller) {
        this.controller = controller;
    }

    public final void handleResponse(LoadTask task) {
        Vector eventsToTrigger = new Vector();
        String transactionId = (String) task.getParam("transactionId");

        switch (task.getState()) {
            // State 0 is ignored.
            case 0:
                return;
            case 1:
            case 2:
                // States 1 and 2 dispatch onConnected: and return only while the task is
                // connected; otherwise nothing is dispatched.
                if (task.isConnected()) {
                    eventsToTrigger.addElement("onConnected:");
                    DocumentView doc = (DocumentView) task.getParam("doc");

                    ConsultorController.dispatchEvents(this.controller, doc, eventsToTrigger, transactionId);
                    return;
                }
                break;
            case 3:
                // A null result skips parsing, but the transaction still ends with onEnd:.
                if (task.getResult() != null) {
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream((byte[]) task.getResult());

                        // parseReply must fill in the transaction attributes before the lookups
                        // below read them.
                        this.controller.parseReply(in);
                        in.close();

                        transactionId = (String) task.getParam("transactionId");

                        // Keys have the form "transaction#<id>.<field>", so the id "Welcome" reads
                        // "transaction#Welcome.result".
                        String result = (String) ConsultorController.getAppContext(controller).getAttribute("transaction#" + transactionId + ".result");
                        String action = (String) ConsultorController.getAppContext(controller).getAttribute("transaction#" + transactionId + ".codAct");
                        String message = (String) ConsultorController.getAppContext(controller).getAttribute("transaction#" + transactionId + ".msg");

                        ConsultorController.setControllerVariable(controller, "lastMsg", message);

                        // A missing or empty result or action code counts as success. Otherwise
                        // the event is "on" + result + ":" + action in lower case, so result "OK"
                        // with action "Retry" gives "onok:retry".
                        if (result == null || action == null || result.equals("") || action.equals("")) {
                            eventsToTrigger.addElement("onSuccess:");
                        } else {
                            eventsToTrigger.addElement("on" + result.toLowerCase() + ":" + action.toLowerCase());
                        }

                        // Only the Welcome transaction, matched ignoring case, stores a non-empty
                        // x-update-url header as the updateUrl variable.
                        if (transactionId.equalsIgnoreCase("Welcome")) {
                            String updateUrl = task.getHeader("x-update-url");
                            if (updateUrl != null && !updateUrl.equals("")) {
                                ConsultorController.setControllerVariable(controller, "updateUrl", updateUrl);
                            }
                        }

                    } catch (XmlParseException e) {
                        // A malformed or unreadable reply raises onFormatError:, still followed by
                        // onEnd:.
                        eventsToTrigger.addElement("onFormatError:");
                    } catch (IOException io) {
                        eventsToTrigger.addElement("onFormatError:");
                    }
                }

                eventsToTrigger.addElement("onEnd:");
                ConsultorController.dispatchEvents(this.controller, (DocumentView) task.getParam("doc"), eventsToTrigger, transactionId);
                task.cancel();
                return;
            case 4:
                // A SecurityException is reported without the retry count. Other errors carry it,
                // so "onError:2" is sent when retries is 2.
                if (task.getError() instanceof SecurityException) {
                    eventsToTrigger.addElement("onSecurityError:");
                } else {
                    eventsToTrigger.addElement("onError:" + this.controller.retries);
                }

                eventsToTrigger.addElement("onEnd:");
                ConsultorController.dispatchEvents(this.controller, (DocumentView) task.getParam("doc"), eventsToTrigger, transactionId);
                task.cancel();
                return;
            case 5:
                eventsToTrigger.addElement("onError:" + this.controller.retries);
                eventsToTrigger.addElement("onEnd:");
                ConsultorController.dispatchEvents(this.controller, (DocumentView) task.getParam("doc"), eventsToTrigger, transactionId);
                task.cancel();
                return;
            case 6:
                eventsToTrigger.addElement("onTimeout:" + this.controller.retries);
                eventsToTrigger.addElement("onEnd:");
                ConsultorController.dispatchEvents(this.controller, (DocumentView) task.getParam("doc"), eventsToTrigger, transactionId);
                task.cancel();
                break;
            default:
                break;
        }
    }
}
