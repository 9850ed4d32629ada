/*
 * Sends client messages to the game server as batched HTTP POSTs from its own thread and hands the
 * replies to NetReceiver. enqueue assigns request ids and records send times for the message ids
 * that noTimeoutMask selects. Each due pass of run posts the queue, or a keep-alive when the queue
 * is idle, and checkTimeouts turns entries older than 60 s into synthetic -1 messages dispatched
 * through Display2. start must follow construction to register the sender and start the loop;
 * replacing Display2.sender ends the old thread's loop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class PacketSender implements Runnable, PacketSink {
  /**
   * Shared by all instances; it restarts at 0 if incrementing overflows.
   */
  private static int sequence = 1;
  private Vector pending;
  /** Where run() posts; the constructor's url. */
  private String url;
  /** Real time of the last POST, for the keep-alive poll and the wait after a failed POST. */
  private long lastPost;
  private boolean lastFailed;
  /**
   * Maps request id to {message id, send time in ms from Keys.timeMillis}; replies and
   * checkTimeouts clear the entries.
   */
  public static Hashtable sentTimes = new Hashtable();
  /**
   * Bit i % 32 of word i / 32 selects message id i for timeout tracking.
   */
  public static final int[] noTimeoutMask;

  /**
   * Probes the url with one POST and fails unless the answer is 200; any exception, checked or
   * not, escapes unchecked through rethrowUnchecked. It also clears sentTimes entries left by an
   * earlier sender.
   */
  public PacketSender(String url) {
    try {
      this.pending = new Vector();
      this.url = url;
      GameClock.now();
      sentTimes.clear();
      HttpConnection connection;
      (connection = MessageWriter.open(url,
          Settings.getInt("httpproxy") == 2)).setRequestMethod("POST");
      if (connection.getResponseCode() != 200) {
        throw new IOException();
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  public final void start() {
    Display2.sender = this;
    new Thread(this).start();
  }

  /**
   * Timed-out keys are gathered first and removed afterwards, so the table is not changed while
   * its keys are enumerated.
   */
  public final void checkTimeouts() {
    if (sentTimes.size() > 0) {
      Vector timedOut = new Vector();
      Enumeration keys = sentTimes.keys();
      int nowMillis = Keys.timeMillis();
      while (keys.hasMoreElements()) {
        Integer key;
        if (nowMillis
            - ((int[]) sentTimes.get(key = (Integer) keys
                .nextElement()))[1] > 60000) {
          timedOut.addElement(key);
        }
      }
      for (int i = 0; i < timedOut.size(); i++) {
        Integer key;
        int[] entry = (int[]) sentTimes.get(key = (Integer) timedOut
            .elementAt(i));
        sentTimes.remove(key);
        onTimeout(entry[0], key.intValue());
      }
    }
  }

  /**
   * Builds a synthetic message -1 (byte 0, then a text naming the message and request ids) that
   * carries the request id, and dispatches it through Display2 like a server reply.
   */
  public static final void onTimeout(int messageId, int requestId) {
    try {
      MessageWriter message;
      (message = new MessageWriter((short) -1)).writeByte((byte) 0);
      message.writeUTF("服务器超时: " + messageId + " , " + requestId);
      message.finish();
      message.requestId = requestId;
      Display2.dispatch(message);
    } catch (Exception _ex) {
    }
  }

  /**
   * Example: message id 33 falls in word 1, bit 1; word 1 is 0, so 33 is not tracked. Ids from 160
   * up lie beyond the five words and are never tracked.
   */
  public static final boolean hasTimeout(MessageWriter message) {
    // one bit per message id, 32 ids per mask word
    int word = (message.messageId & 0xFFFF) / 32;
    int bit = (message.messageId & 0xFFFF) % 32;
    if (word >= noTimeoutMask.length) {
      return false;
    }
    if ((noTimeoutMask[word] & 1 << bit) != 0)
      return true;
    return false;
  }

  public static final void trackRequest(MessageWriter message) {
    if (hasTimeout(message)) {
      Integer key = new Integer(message.requestId);
      int[] entry = { message.messageId & 0xFFFF,
          Keys.timeMillis() };
      sentTimes.put(key, entry);
    }
  }

  /**
   * With assignId, the shared counter is incremented and stored in the message under a lock on
   * this sender. Either way, the return value is the counter's current value.
   */
  public final int enqueue(MessageWriter message, boolean assignId) {
    if (assignId) {
      synchronized (this) {
        sequence++;
        if (sequence < 0) {
          sequence = 0;
        }
        message.requestId = sequence;
      }
    }

    trackRequest(message);
    this.pending.addElement(message);
    return sequence;
  }

  public final int send(MessageWriter message) {
    return enqueue(message, true);
  }

  public final void sendKeepAlive() {
    send(new MessageWriter((short) 91));
  }

  /**
   * Posts the pending messages, at least one keep-alive 91 every 1.5 s when idle, puts the replies
   * into NetReceiver.inbox and checks the timeouts. A failed POST is logged and its messages (but
   * not its keep-alive) are posted again 1.5 s later. It stops on exit or once it is no longer
   * Display2.sender.
   */
  public final void run() {
    while (!Display2.exiting && Display2.sender == this) {
      try {
        long now = System.currentTimeMillis();
        // Posts when 1.5 s have passed since the last POST, or at once for queued messages unless
        // the last POST failed, so a failed batch waits out the 1.5 s.
        if (now - this.lastPost >= 1500L || this.pending.size() > 0 && !this.lastFailed) {
          if (this.pending.size() == 0) {
            sendKeepAlive();
          }
          this.lastPost = now;
          this.lastFailed = !post();
        }
        checkTimeouts();
        Thread.sleep(100L);
      } catch (Throwable thrown) {
        thrown.printStackTrace();
      }
    }
  }

  /**
   * One POST of every pending message; the replies clear their sentTimes entries and go to the
   * inbox. False when the POST failed and the messages went back to the queue.
   */
  private boolean post() {
    Vector batch = new Vector();
    // The queue is taken whole under its lock, so messages enqueued during the POST wait for the
    // next one.
    synchronized (this.pending) {
      for (int i = 0; i < this.pending.size(); i++) {
        batch.addElement(this.pending.elementAt(i));
      }
      this.pending.removeAllElements();
    }
    HttpConnection connection = null;
    InputStream input = null;
    Vector replies = new Vector();
    int session;
    try {
      byte[] body = MessageWriter.writeFrames(Display2.sessionId, batch);
      connection = MessageWriter.open(this.url, Settings.getInt("httpproxy") == 2);
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      OutputStream output = connection.openOutputStream();
      output.write(body);
      output.close();
      if (connection.getResponseCode() != 200) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      input = connection.openInputStream();
      session = MessageWriter.readFrames(MessageWriter.readAll(input), replies);
    } catch (IOException e) {
      System.out.println("PacketSender: POST failed, retrying: " + e);
      synchronized (this.pending) {
        // Walking backwards while inserting at the front keeps the batch in its original order,
        // ahead of anything enqueued meanwhile; keep-alives are dropped.
        for (int i = batch.size() - 1; i >= 0; i--) {
          MessageWriter message = (MessageWriter) batch.elementAt(i);
          if (message.messageId != 91) {
            this.pending.insertElementAt(message, 0);
          }
        }
      }
      return false;
    } finally {
      try {
        if (input != null) {
          input.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (IOException e) {
      }
    }
    // -1 from readFrames leaves the current session id unchanged.
    if (session != -1) {
      Display2.sessionId = session;
    }
    for (int i = 0; i < replies.size(); i++) {
      MessageWriter reply = (MessageWriter) replies.elementAt(i);
      // Replies with a nonzero request id end that request's timeout tracking before they are
      // handed on.
      if (reply.requestId != 0) {
        sentTimes.remove(new Integer(reply.requestId));
      }
      DelayedSender.received(reply);
      NetReceiver.add(reply);
    }
    return true;
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    noTimeoutMask = new int[] { 260554752, 0, -2081944384,
        -24963, 50312 };
  }
}
