/*
 * Listens to an HTTP load task and sends the request again after a failure or timeout, up to the
 * count in its maxRetries parameter. A completed reply is handed to the controller for parsing,
 * parse and read errors are dropped, and the task is cancelled. Each retry builds a new task with
 * this same handler that carries the URI, timeout, transactionId, body and an incremented
 * retryCount.
 */
package app.media;

import com.syravik.micro.mmc.tmecustomercare.ConsultorController;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class RetryHandler implements HttpListener {
    private final ConsultorController controller;

    public RetryHandler(ConsultorController controller) {
        this.controller = controller;
    }

    public final void handleResponse(LoadTask task) {
        Integer retryCount;
        Integer maxRetries;

        switch (task.getState()) {
            // States 0 to 2 need no action.
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                // A null result parses nothing, but the task is still cancelled.
                if (task.getResult() != null) {
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream((byte[]) task.getResult());

                        this.controller.parseReply(in);
                        in.close();
                    } catch (XmlParseException e) {

                    } catch (IOException io) {

                    }
                }

                task.cancel();
                break;
            case 4:
            case 6:
                // Failed or timed out: send a copy of the request again while attempts remain.
                retryCount = (Integer) task.getParam("retryCount");
                maxRetries = (Integer) task.getParam("maxRetries");

                // The first task must carry both retryCount and maxRetries. With maxRetries 3 and
                // a first retryCount of 0, the attempts count 0, 1, 2 and 3, so the request is
                // sent at most four times.
                if (retryCount.intValue() < maxRetries.intValue()) {
                    String uri = task.getUri();
                    long timeout = task.getTimeout();
                    String transactionId = (String) task.getParam("transactionId");

                    String method = task.getMethod();
                    String data = task.getBody();

                    // Everything needed from the old task is read before it is cancelled.
                    task.cancel();

                    DocumentLoader loader = DocumentLoader.getInstance();
                    LoadTask nextTask = loader.newRequestWithListener(uri, this);

                    nextTask.reschedule(timeout);
                    nextTask.putHeader("channel", "multimedia");
                    nextTask.setNoStore(true);
                    nextTask.setParam("transactionId", transactionId);
                    nextTask.setParam("retryCount", new Integer(retryCount.intValue() + 1));
                    nextTask.setParam("maxRetries", maxRetries);
                    nextTask.reschedule(timeout);

                    nextTask.setMimeType("xml");

                    // Only a POST with a non-empty body sends its data again, as form-encoded
                    // content.
                    if (method == "POST" && !data.equals("")) {
                        nextTask.putHeader("Content-Type", "application/x-www-form-urlencoded");
                        nextTask.setBody(data);
                    }

                    nextTask.schedule();
                    return;
                }

                // When no attempts remain the task is only cancelled, and no event is raised.
                task.cancel();
                break;
            case 5:
                task.cancel();
                break;
            default:
                break;
        }
    }
}
