package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One network message, written and read both ways: the sender writes its body with the write
 * methods and closes it with finish(), end() or send(); a received message (or one built here and
 * dispatched as received) is read back in the same order with the read methods. The static helpers
 * hold the wire format: a POST body is an int session id followed by frames of u16 message id,
 * int request id, int body length and the body; a response body has the same layout.
 */
public class MessageWriter {

    /** Message id; {@link #type} is the same value under the name the handlers read. */
    public short messageId;
    public short type;
    /** Request number given by PacketSender.enqueue; a reply carries it back, 0 for pushed ones. */
    public int requestId;
    /** Request id after Display2.transmit, as the senders return it. */
    public int result;
    /** Id after Display2.send, as sendPacketAt returns it. */
    public int id;
    /** False for a message whose reply nobody waits for (the status report clears it). */
    public boolean expectReply = true;
    public boolean reliable;
    /** For a delayed request: its request key (Keys.keyFor); DelayedSender drops repeats by it. */
    public long sendTime;

    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private byte[] body;
    private DataInputStream in;

    /**
     * An empty message with the given id, ready for writing.
     */
    public MessageWriter(short id) {
        this.messageId = id;
        this.type = id;
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
    }

    /**
     * A received message: its body is read from the start with the read methods.
     */
    public MessageWriter(short id, int requestId, byte[] body) {
        this.messageId = id;
        this.type = id;
        this.requestId = requestId;
        this.body = body;
    }

    // ---- writing

    public final void writeByte(int value) throws IOException {
        this.out.writeByte(value);
    }

    public final void writeBoolean(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public final void writeShort(int value) throws IOException {
        this.out.writeShort(value);
    }

    public final void writeInt(int value) throws IOException {
        this.out.writeInt(value);
    }

    /** A long (such as a clock value) goes out truncated to an int. */
    public final void writeInt(long value) throws IOException {
        this.out.writeInt((int) value);
    }

    public final void writeString(String value) throws IOException {
        this.out.writeUTF(value);
    }

    public final void writeUTF(String value) throws IOException {
        this.out.writeUTF(value);
    }

    public final void write(long value) throws IOException {
        this.out.writeLong(value);
    }

    public final void write(long[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeLong(values[i]);
        }
    }

    public final void write(int value) throws IOException {
        this.out.writeInt(value);
    }

    public final void write(int[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeInt(values[i]);
        }
    }

    public final void write(short value) throws IOException {
        this.out.writeShort(value);
    }

    public final void write(short[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeShort(values[i]);
        }
    }

    public final void write(byte value) throws IOException {
        this.out.writeByte(value);
    }

    /** A byte array goes out with an int length, as readBytes reads it. */
    public final void write(byte[] values) throws IOException {
        this.out.writeInt(values.length);
        this.out.write(values);
    }

    public final void write(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public final void write(boolean[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeBoolean(values[i]);
        }
    }

    public final void write(char value) throws IOException {
        this.out.writeChar(value);
    }

    public final void write(char[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeChar(values[i]);
        }
    }

    public final void write(String value) throws IOException {
        this.out.writeUTF(value);
    }

    public final void write(String[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeUTF(values[i]);
        }
    }

    /**
     * Closes the body; after this the message can be sent, or read back from its start.
     */
    public final void finish() throws IOException {
        if (this.out != null) {
            this.out.flush();
            this.body = this.buffer.toByteArray();
            this.out = null;
            this.buffer = null;
        }
        this.in = null;
    }

    /** Same as finish(). */
    public final void end() throws IOException {
        finish();
    }

    /** Same as finish(): it does not transmit; Display2.transmit does. */
    public final void send() throws IOException {
        finish();
    }

    /**
     * The body bytes written so far (or received).
     */
    public final byte[] getBody() {
        if (this.body == null) {
            return this.buffer == null ? new byte[0] : this.buffer.toByteArray();
        }
        return this.body;
    }

    // ---- reading: a short body gives a RuntimeException, which the handlers' callers catch

    private DataInputStream input() {
        if (this.in == null) {
            this.in = new DataInputStream(new ByteArrayInputStream(getBody()));
        }
        return this.in;
    }

    private static RuntimeException fail(IOException e) {
        return new RuntimeException("message body too short: " + e);
    }

    public final byte readByte() {
        try {
            return input().readByte();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public final boolean readBoolean() {
        try {
            return input().readBoolean();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public final short readShort() {
        try {
            return input().readShort();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public final int readInt() {
        try {
            return input().readInt();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public final String readString() {
        try {
            return input().readUTF();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public final String readUTF() {
        return readString();
    }

    /** An int length, then that many bytes. */
    public final byte[] readBytes() {
        try {
            byte[] data = new byte[input().readInt()];
            input().readFully(data);
            return data;
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** A short count, then that many shorts. */
    public final short[] readShorts() {
        try {
            short[] data = new short[input().readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = input().readShort();
            }
            return data;
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** A short count, then that many UTF strings. */
    public final String[] readStrings() {
        try {
            String[] data = new String[input().readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = input().readUTF();
            }
            return data;
        } catch (IOException e) {
            throw fail(e);
        }
    }

    // ---- transport

    /**
     * Opens an HTTP connection to url. In proxy mode (Settings "httpproxy" 2) the target host also
     * goes in an X-Online-Host header, for a gateway that forwards by it.
     */
    public static HttpConnection open(String url, boolean proxy) throws IOException {
        HttpConnection connection;
        connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        if (proxy) {
            connection.setRequestProperty("X-Online-Host", connection.getHost()
                    + (connection.getPort() > 0 ? ":" + connection.getPort() : ""));
        }
        return connection;
    }

    /**
     * A POST body: the session id, then one frame per message of the vector.
     */
    public static byte[] writeFrames(int sessionId, Vector messages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(sessionId);
        for (int i = 0; i < messages.size(); i++) {
            MessageWriter message = (MessageWriter) messages.elementAt(i);
            byte[] messageBody = message.getBody();
            data.writeShort(message.messageId);
            data.writeInt(message.requestId);
            data.writeInt(messageBody.length);
            data.write(messageBody);
        }
        data.flush();
        return bytes.toByteArray();
    }

    /**
     * Parses a response body: adds one received message per frame to messages and returns the
     * session id at its start, or -1 for an empty body.
     */
    public static int readFrames(byte[] response, Vector messages) throws IOException {
        if (response.length == 0) {
            return -1;
        }
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(response));
        int sessionId = data.readInt();
        while (data.available() > 0) {
            short messageId = data.readShort();
            int requestId = data.readInt();
            byte[] messageBody = new byte[data.readInt()];
            data.readFully(messageBody);
            messages.addElement(new MessageWriter(messageId, requestId, messageBody));
        }
        return sessionId;
    }

    /**
     * Reads a stream to its end.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = stream.read(chunk)) != -1) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }
}
