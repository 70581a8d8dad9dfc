/*
 * STAND-IN for the phone's SMS service (JSR-120 "sms" connection) under MicroEmulator.
 * MicroEmulator's ConnectorImpl opens "sms://..." by loading org.microemu.cldc.sms.Connection (a ConnectionImplementation);
 * placed on the class path before microemu-jsr-120 (whose class of that name does nothing), this one is used.
 * A server connection ("sms://:<port>") receives text messages sent from this machine: every line written to the
 * loopback TCP port of the system property sms.loopbackPort (default: the sms port of the URL) becomes one
 * TextMessage, handed to the registered MessageListener (then returned by receive()). Send one with
 *   printf 'movistar link: http://127.0.0.1:8765/res/generic/home.mcd\n' > /dev/tcp/127.0.0.1/16500
 *   java -cp target/classes org.microemu.cldc.sms.Connection 16500 'movistar link: http://...'
 * Sending messages is not part of the stand-in.
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    /** Loopback port -> the server connection opened last on it (receives what arrives there). */
    private static final Map<Integer, Connection> receivers = new HashMap<>();

    private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    private MessageListener listener;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String target = name.substring(name.indexOf("://") + 3);
        if (!target.startsWith(":")) {
            return this; // client connection: would only send
        }
        int port = Integer.parseInt(System.getProperty("sms.loopbackPort", target.substring(1).trim()));
        synchronized (receivers) {
            if (!receivers.containsKey(port)) {
                ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                Thread t = new Thread(() -> accept(server, port), "sms-stand-in:" + port);
                t.setDaemon(true);
                t.start();
            }
            receivers.put(port, this);
        }
        System.out.println("[sms] " + name + " listening on 127.0.0.1:" + port);
        return this;
    }

    private static void accept(ServerSocket server, int port) {
        while (true) {
            try (Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    Connection to;
                    synchronized (receivers) {
                        to = receivers.get(port);
                    }
                    if (!line.isEmpty() && to != null) {
                        to.deliver(new Text("sms://" + s.getInetAddress().getHostAddress(), line));
                    }
                }
            } catch (Throwable e) {
                System.out.println("[sms] " + e);
            }
        }
    }

    private void deliver(Text message) {
        System.out.println("[sms] received \"" + message.getPayloadText() + "\"");
        inbox.add(message);
        MessageListener l = listener;
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    public Message receive() throws IOException {
        try {
            return inbox.take();
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
        listener = null;
        synchronized (receivers) {
            receivers.values().remove(this);
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        return TEXT_MESSAGE.equals(type) ? new Text(address, null) : null;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void send(Message message) throws IOException {
        throw new IOException("sending is not part of the SMS stand-in");
    }

    /** Sends one text message to the stand-in: java ... Connection <port> <text...> */
    public static void main(String[] args) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
             OutputStream out = s.getOutputStream()) {
            out.write((String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }
}
