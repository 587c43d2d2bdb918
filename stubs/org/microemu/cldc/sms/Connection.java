// Stand-in for the phone's SMS carrier behind sms:// (WMA): MicroEmulator opens this class for sms
// URLs, and it comes ahead of MicroEmulator's own class of this name (which opens nothing). A client
// connection (sms://<number>[:<port>]) prints each message it sends with its address and text, and a
// message to a port reaches the server connection (sms://:<port>) open on that port in this JVM.
// Messages from outside arrive on 127.0.0.1:<standin.sms.port> (default 20176) as lines
// "<port> <from> <text>" (see standin.SmsSend). Messages sent here come from standin.sms.number.
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Sends nothing over the air. A message to a number alone is only printed. A message to a number
 * with a port goes to the server connection on that port in this JVM, or is dropped when none is
 * open there. Such a message carries the configured number as its sender, not the sending
 * connection's port.
 */
public class Connection implements ClosedConnection, MessageConnection
{
    private static final Hashtable servers = new Hashtable(); // Integer port -> server Connection
    private static boolean listening;

    private String address; // sms://<number>[:<port>] of a client connection
    private int port = -1;  // the port of a server connection
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        String target = name.substring("sms://".length());
        if (target.startsWith(":"))
        {
            port = Integer.parseInt(target.substring(1));
            synchronized (servers)
            {
                if (servers.containsKey(port))
                {
                    throw new IOException("SMS port " + port + " is already open");
                }
                servers.put(port, this);
            }
            startListening();
        }
        else if (target.length() == 0)
        {
            throw new IllegalArgumentException("No phone number in " + name);
        }
        else
        {
            address = name;
        }
        return this;
    }

    public Message newMessage(String type)
    {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address)
    {
        if (TEXT_MESSAGE.equals(type))
        {
            return new Text(address, null);
        }
        if (BINARY_MESSAGE.equals(type))
        {
            return new Binary(address, null);
        }
        throw new IllegalArgumentException("Unknown message type " + type);
    }

    /**
     * Uses plain division by 160 characters or 140 bytes, never returns 0, and leaves no room for
     * concatenation headers or the 70-character limit of UCS-2 text. For example, 320 characters
     * gives (320 + 159) / 160 = 2 here, whereas concatenated 7-bit segments hold 153 characters
     * each, so a carrier needs 3.
     */
    public int numberOfSegments(Message message)
    {
        int length = message instanceof TextMessage ? payloadText(message).length() : ((BinaryMessage) message).getPayloadData().length;
        int size = message instanceof TextMessage ? 160 : 140;
        return Math.max(1, (length + size - 1) / size);
    }

    /**
     * No payload length is checked, unlike WMA, where send throws IllegalArgumentException for a
     * payload beyond the protocol's maximum. A binary payload is printed as text in the platform's
     * default charset.
     */
    public void send(Message message) throws IOException
    {
        if (closed)
        {
            throw new IOException("Connection closed");
        }
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length())
        {
            throw new IllegalArgumentException("No address to send to: " + to);
        }
        to = to.substring("sms://".length());
        String text = payloadText(message);
        System.out.println("SMS to " + to + ": " + text);
        int colon = to.lastIndexOf(':');
        if (colon >= 0)
        {
            String from = "sms://" + System.getProperty("standin.sms.number", "+15550100");
            deliver(Integer.parseInt(to.substring(colon + 1)), message instanceof TextMessage
                    ? new Text(from, text) : new Binary(from, ((BinaryMessage) message).getPayloadData()));
        }
    }

    public Message receive() throws IOException
    {
        if (port < 0)
        {
            throw new IOException("Not a server connection");
        }
        synchronized (inbox)
        {
            while (inbox.isEmpty())
            {
                if (closed)
                {
                    throw new InterruptedIOException("Connection closed");
                }
                try
                {
                    inbox.wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("Interrupted");
                }
            }
            Message message = (Message) inbox.firstElement();
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException
    {
        if (closed || port < 0)
        {
            throw new IOException("Not an open server connection");
        }
        this.listener = listener;
    }

    public void close()
    {
        synchronized (servers)
        {
            if (port >= 0 && servers.get(port) == this)
            {
                servers.remove(port);
            }
        }
        synchronized (inbox)
        {
            closed = true;
            inbox.notifyAll();
        }
    }

    private static String payloadText(Message message)
    {
        if (message instanceof TextMessage)
        {
            String text = ((TextMessage) message).getPayloadText();
            return text == null ? "" : text;
        }
        byte[] data = ((BinaryMessage) message).getPayloadData();
        return data == null ? "" : new String(data);
    }

    /** Puts a message in the inbox of the server connection on port; false when none is open. */
    private static boolean deliver(int port, Sms message)
    {
        final Connection server;
        synchronized (servers)
        {
            server = (Connection) servers.get(port);
        }
        if (server == null)
        {
            System.out.println("SMS carrier: no connection open on port " + port + ", message dropped");
            return false;
        }
        message.timestamp = new Date();
        synchronized (server.inbox)
        {
            server.inbox.addElement(message);
            server.inbox.notifyAll();
        }
        final MessageListener listener = server.listener;
        if (listener != null)
        {
            new Thread(() -> listener.notifyIncomingMessage(server), "sms-notify").start();
        }
        return true;
    }

    /** Starts, once, the thread that takes messages from outside (standin.SmsSend). */
    private static synchronized void startListening()
    {
        if (listening)
        {
            return;
        }
        listening = true;
        int tcpPort = Integer.getInteger("standin.sms.port", 20176);
        final ServerSocket socket;
        try
        {
            socket = new ServerSocket(tcpPort, 5, InetAddress.getByName("127.0.0.1"));
        }
        catch (IOException e)
        {
            System.out.println("SMS carrier: cannot listen on 127.0.0.1:" + tcpPort + ": " + e);
            return;
        }
        Thread thread = new Thread(() -> {
            while (true)
            {
                try (Socket client = socket.accept())
                {
                    takeMessages(client);
                }
                catch (IOException e)
                {
                    System.out.println("SMS carrier: " + e);
                }
            }
        }, "sms-carrier");
        thread.setDaemon(true);
        thread.start();
    }

    /** Delivers each line "<port> <from> <text>" and answers it with one line. */
    private static void takeMessages(Socket client) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] parts = line.split(" ", 3);
            String answer;
            try
            {
                int port = Integer.parseInt(parts[0]);
                Text message = new Text("sms://" + parts[1], parts[2]);
                System.out.println("SMS from " + parts[1] + " to port " + port + ": " + parts[2]);
                answer = deliver(port, message) ? "delivered" : "no connection open on port " + port;
            }
            catch (RuntimeException e)
            {
                answer = "expected <port> <from> <text>, got: " + line;
            }
            out.write(answer + "\n");
            out.flush();
        }
    }

    private static class Sms implements Message
    {
        String address;
        Date timestamp;

        Sms(String address)
        {
            this.address = address;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public Date getTimestamp()
        {
            return timestamp;
        }
    }

    private static class Text extends Sms implements TextMessage
    {
        String text;

        Text(String address, String text)
        {
            super(address);
            this.text = text;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }

    private static class Binary extends Sms implements BinaryMessage
    {
        byte[] data;

        Binary(String address, byte[] data)
        {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData()
        {
            return data;
        }

        public void setPayloadData(byte[] data)
        {
            this.data = data;
        }
    }
}
