/*
 * Turns a raw protobuf byte array into a plain-text crash report by walking its top-level fields
 * once with a small cursor-based reader. decode records the crashing thread id, signal, abort
 * message, cause and the value message of each thread entry that has one. It then finds the
 * crashing id among the recorded threads and prints that thread's frames. The helper methods each
 * consume one nested message to its end and return a string. Every Proto cursor moves in place, so
 * each field must be read or skipped exactly once, in order; bad varints, wire types or lengths
 * throw IllegalArgumentException.
 */
package expo.modules.lucifytelemetry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TombstoneTrace {
  // Renders an Android tombstone protobuf as a readable crash summary with the crashing thread's frames.
  public static String decode(byte[] bytes) {
    Proto tombstone = new Proto(bytes, 0, bytes.length);
    List<Long> threadIds = new ArrayList<>();
    List<Proto> threads = new ArrayList<>();
    String signal = "";
    String abort = "";
    String cause = "";
    long crashingThread = 0;
    // Each tag splits into a field number (tag >>> 3) and a wire type (tag & 7); for example, tag
    // 48 gives field 6, type 0, a varint.
    while (tombstone.position < tombstone.end) {
      int tag = (int) tombstone.number();
      int field = tag >>> 3;
      int type = tag & 7;
      if (field == 6 && type == 0) {
        crashingThread = tombstone.number();
      } else if (field == 10 && type == 2) {
        signal = signal(tombstone.message());
      } else if (field == 14 && type == 2) {
        abort = tombstone.text(3_000);
      } else if (field == 15 && type == 2) {
        cause = cause(tombstone.message());
      } else if (field == 16 && type == 2) {
        // Thread map entry: key is the thread id, value is the thread message.
        Proto thread = tombstone.message();
        Proto frames = null;
        long id = 0;
        while (thread.position < thread.end) {
          int threadTag = (int) thread.number();
          // Nested tags are compared whole: 8 is field 1 as a varint (the key) and 18 is field 2,
          // length-delimited (the value).
          if (threadTag == 8) {
            id = thread.number();
          } else if (threadTag == 18) {
            frames = thread.message();
          } else {
            thread.skip(threadTag & 7);
          }
        }
        // Entries without a value are dropped from both lists, so threadIds and threads stay
        // index-aligned.
        if (frames != null) {
          threadIds.add(id);
          threads.add(frames);
        }
      } else {
        tombstone.skip(type);
      }
    }

    StringBuilder out =
        new StringBuilder("Android native crash ").append(signal).append('\n');
    if (!abort.isEmpty()) out.append("Abort: ").append(abort).append('\n');
    if (!cause.isEmpty()) out.append("Cause: ").append(cause).append('\n');
    // If field 6 never appeared, crashingThread stays 0 and the lookup searches for thread id 0.
    int crash = threadIds.indexOf(crashingThread);
    if (crash < 0) return out.append("Crashing thread trace unavailable").toString();
    Proto frames = threads.get(crash);
    int frame = 0;
    while (frames.position < frames.end) {
      int tag = (int) frames.number();
      // Tag 18 is the thread name, cut to 120 bytes; tag 34 is one frame message.
      if (tag == 18) out.append("Thread: ").append(frames.text(120)).append('\n');
      else if (tag == 34) {
        Proto item = frames.message();
        // Only frames #00 to #95 are printed, but later frames are still consumed so the cursor
        // reaches the end.
        if (frame < 96) {
          out.append(String.format("#%02d ", frame++)).append(frame(item)).append('\n');
        }
      } else frames.skip(tag & 7);
    }
    return out.toString();
  }

  private static String signal(Proto signal) {
    String name = "";
    long code = 0;
    String fault = "";
    while (signal.position < signal.end) {
      int tag = (int) signal.number();
      if (tag == 8) code = signal.number();
      else if (tag == 18) name = signal.text(80);
      else if (tag == 34) fault = signal.text(80);
      else signal.skip(tag & 7);
    }
    // For a name "X", code 6 and an empty fault, this yields "X(6) ".
    return name + "(" + code + ") " + fault;
  }

  private static String cause(Proto cause) {
    String out = "";
    while (cause.position < cause.end) {
      int tag = (int) cause.number();
      if (tag == 10) out = cause.text(1_000);
      else cause.skip(tag & 7);
    }
    return out;
  }

  private static String frame(Proto frame) {
    long pc = 0;
    long offset = 0;
    String file = "";
    String symbol = "";
    String build = "";
    while (frame.position < frame.end) {
      int tag = (int) frame.number();
      if (tag == 8) pc = frame.number();
      else if (tag == 34) symbol = frame.text(600);
      else if (tag == 50) file = frame.text(500);
      else if (tag == 40) offset = frame.number();
      else if (tag == 66) build = frame.text(80);
      else frame.skip(tag & 7);
    }
    // Only the part after the last slash is kept; a path with no slash is kept whole.
    int slash = file.lastIndexOf('/');
    if (slash >= 0) file = file.substring(slash + 1);
    // The pc is printed as unsigned hex, so an address with the top bit set does not appear
    // negative.
    return "pc " + Long.toUnsignedString(pc, 16) + " " + file +
        " (" + symbol + "+" + offset + ") (BuildId: " + build + ")";
  }

  // Minimal protobuf wire-format reader over a slice of a byte array.
  private static final class Proto {
    final byte[] bytes;
    final int end;
    int position;

    Proto(byte[] bytes, int start, int end) {
      this.bytes = bytes;
      position = start;
      this.end = end;
    }

    long number() {
      long out = 0;
      // Each byte adds 7 bits, low bits first, and a set high bit means more bytes follow; bytes
      // 0x96 0x01 give 22 + (1 << 7) = 150.
      for (int shift = 0; shift < 64; shift += 7) {
        if (position >= end) throw new IllegalArgumentException("Truncated native diagnostic");
        int b = bytes[position++] & 255;
        out |= (long) (b & 127) << shift;
        if ((b & 128) == 0) return out;
      }
      throw new IllegalArgumentException("Invalid native diagnostic varint");
    }

    Proto message() {
      long size = number();
      // The length is checked as a long against the bytes left in this slice before the int cast,
      // so oversized or overflowed lengths are rejected.
      if (size < 0 || size > end - position) {
        throw new IllegalArgumentException("Truncated native diagnostic field");
      }
      int length = (int) size;
      Proto out = new Proto(bytes, position, position + length);
      position += length;
      return out;
    }

    String text(int limit) {
      // The limit counts bytes, so a multibyte UTF-8 character split at the limit decodes as a
      // replacement character.
      Proto text = message();
      return new String(bytes, text.position, Math.min(limit, text.end - text.position),
          StandardCharsets.UTF_8);
    }

    void skip(int type) {
      // Types 1 and 5 are fixed 8- and 4-byte values; any other unhandled type, including group
      // types 3 and 4, is rejected.
      if (type == 0) number();
      else if (type == 1) position += 8;
      else if (type == 2) message();
      else if (type == 5) position += 4;
      else throw new IllegalArgumentException("Invalid native diagnostic wire type");
      // The fixed-width jumps move without a bounds check, so this catches any overrun past the
      // slice end.
      if (position > end) throw new IllegalArgumentException("Truncated native diagnostic");
    }
  }
}
