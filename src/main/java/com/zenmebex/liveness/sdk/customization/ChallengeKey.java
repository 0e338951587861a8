/*
 * Immutable value pairing a level from 1 to 5 with a non-negative timestamp, both checked in the
 * constructor. equals and hashCode use both fields, and toString joins two decoded text pieces
 * around them. decode builds a string char by char through two static methods found by reflection,
 * named by decodeName and cached in ReflectionCache.methodCache under integer keys. The accessors
 * and decode also update static counters that all instances share. The static block must fill
 * methodNameBytes before decodeName reads it.
 */
package com.zenmebex.liveness.sdk.customization;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Process;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.zenmebex.internal.DecodeState;
import com.zenmebex.internal.ReflectionCache;

import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ChallengeKey {
  /**
   * After construction this always lies in 1..5.
   */
  private final int level;
  /**
   * After construction this is never negative, and 0 is accepted.
   */
  private final long timestamp;
  // Counters that only steer control flow; their parity keeps the throwing branches unreached.
  private static int decodeStep = 0;
  private static int decodeTurn = 1;
  private static int accessStep = 0;
  private static int accessTurn = 1;
  /**
   * Passed as the second int argument to the transform method for each character that decode
   * produces.
   */
  private static int charKey = 1880453917;
  /**
   * Delta table read by decodeName. It is assigned in initTables when the class loads.
   */
  private static byte[] methodNameBytes;
  private static int keySize;

  static {
    // Runs once at class initialisation, so the tables are set before any static method here runs.
    initTables();
  }

  public ChallengeKey(int level, long timestamp) {
    this.level = level;
    this.timestamp = timestamp;
    // Rejects a negative timestamp or a level outside 1..5. For example (0, 10L) and (6, 10L)
    // throw, and (1, 0L) succeeds. The fields are already assigned, but the object never escapes.
    if (this.timestamp < 0L || this.level > 5 || this.level < 1) {
      throw new IllegalArgumentException();
    }
  }

  // Decodes an obfuscated string into result[0] using reflectively resolved helpers.
  private static void decode(String encoded, boolean reverse, int length, int charOffset, int rotation, Object[] result) {
    try {
      int step = decodeTurn + 41;
      decodeStep = step % 128;
      if (step % 2 != 0) {
        throw null;
      }
      char[] source = encoded != null ? encoded.toCharArray() : null;
      DecodeState state = new DecodeState();
      // The output always has exactly length chars, and slot i reads source[i], so encoded must
      // hold at least length chars.
      char[] chars = new char[length];
      state.index = 0;
      // Nothing in this loop writes state.index except the advance call, so the loop ends only
      // through that call.
      while (true) {
        int position = state.index;
        if (position >= length) {
          break;
        }
        chars[position] = (char) (charOffset + (state.current = source[position]));
        // Looked-up methods are cached by key, so reflection and name building happen only on the
        // first use and later calls reuse the Method.
        Map methods = ReflectionCache.methodCache;
        char decoded;
        try {
          Object[] transformArgs = new Object[2];
          transformArgs[1] = charKey;
          transformArgs[0] = (int) chars[position];
          Object transform = methods.get(1872778960);
          if (transform == null) {
            float maxVolume = AudioTrack.getMaxVolume();
            // The three arguments mix constants with platform query results. The class must
            // declare a public static method with two int parameters under the name that
            // decodeName yields.
            Class<?> transformClass = (Class<?>) ReflectionCache.loadClass((char) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 34357), 89 - AndroidCharacter.getMirror('0'), 2567 - (ViewConfiguration.getKeyRepeatTimeout() >> 16));
            Object[] name = new Object[1];
            decodeName((byte) 0, (byte) 0, (byte) 0, name);
            transform = transformClass.getMethod((String) name[0], int.class, int.class);
            methods.put(1872778960, transform);
          }
          // A null receiver works only because the method is static. The boxed Character result is
          // unboxed, so a null return would throw.
          decoded = (Character) ((Method) transform).invoke(null, transformArgs);
        } catch (Throwable thrown) {
          // Reflection wraps failures in InvocationTargetException. Unwrapping rethrows the real
          // cause, or the original throwable when it has none.
          Throwable cause = thrown.getCause();
          if (cause != null) {
            throw cause;
          }
          throw thrown;
        }
        // The transformed char replaces the offset-shifted value written earlier in this
        // iteration.
        chars[position] = decoded;
        try {
          Object[] advanceArgs = new Object[2];
          // state is passed as both arguments, so the advance method reads and updates one object.
          advanceArgs[1] = state;
          advanceArgs[0] = state;
          Object advance = methods.get(755709374);
          if (advance == null) {
            Class<?> advanceClass = (Class<?>) ReflectionCache.loadClass((char) (View.getDefaultSize(0, 0) + 40374), TextUtils.getOffsetBefore("", 0) + 42, 1158 - Color.alpha(0));
            Object[] name = new Object[1];
            decodeName((byte) 0, 1, (byte) 0, name);
            advance = advanceClass.getMethod((String) name[0], Object.class, Object.class);
            methods.put(755709374, advance);
          }
          ((Method) advance).invoke(null, advanceArgs);
        } catch (Throwable thrown) {
          Throwable cause = thrown.getCause();
          if (cause != null) {
            throw cause;
          }
          throw thrown;
        }
      }
      // Rotates left by rotation because the first rotation chars move to the end. With length 5
      // and rotation 2, abcde becomes cdeab. A rotation above length makes the copy lengths
      // negative and throws.
      if (rotation > 0) {
        int turn = decodeStep + 97;
        decodeTurn = turn % 128;
        int parity = turn % 2;
        state.offset = rotation;
        char[] copy = new char[length];
        System.arraycopy(chars, 0, copy, 0, length);
        System.arraycopy(copy, 0, chars, length - state.offset, state.offset);
        System.arraycopy(copy, state.offset, chars, 0, length - state.offset);
      }
      // Reversal fills a fresh array from the end of chars and swaps it in only after the last
      // slot, so cdeab becomes baedc. state.index is reset first because advance again drives the
      // loop.
      if (reverse) {
        int turn = decodeStep + 41;
        decodeTurn = turn % 128;
        int parity = turn % 2;
        char[] reversed = new char[length];
        state.index = 0;
        while (true) {
          int position = state.index;
          if (position >= length) {
            chars = reversed;
            break;
          }
          reversed[position] = chars[length - position - 1];
          try {
            Object[] advanceArgs = new Object[2];
            advanceArgs[1] = state;
            advanceArgs[0] = state;
            Map methods = ReflectionCache.methodCache;
            Object advance = methods.get(755709374);
            if (advance == null) {
              Class<?> advanceClass = (Class<?>) ReflectionCache.loadClass((char) (40374 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)), 41 - TextUtils.indexOf("", '0'), 1158 - (ViewConfiguration.getScrollDefaultDelay() >> 16));
              Object[] name = new Object[1];
              decodeName((byte) 0, 1, (byte) 0, name);
              advance = advanceClass.getMethod((String) name[0], Object.class, Object.class);
              methods.put(755709374, advance);
            }
            ((Method) advance).invoke(null, advanceArgs);
          } catch (Throwable thrown) {
            Throwable cause = thrown.getCause();
            if (cause != null) {
              throw cause;
            }
            throw thrown;
          }
        }
      }
      result[0] = new String(chars);
    } catch (Throwable thrown) {
      // Every failure, checked or not, leaves through sneakyThrow, so callers receive the original
      // throwable type.
      throw sneakyThrow(thrown);
    }
  }

  // Builds a reflective method name from methodNameBytes into result[0].
  private static void decodeName(byte lengthSeed, int valueSeed, byte indexSeed, Object[] result) {
    // With a zero lengthSeed, length is 1, so the loop writes one byte and returns before it reads
    // the table.
    int length = 1 - (lengthSeed * 2);
    byte[] table = methodNameBytes;
    int value = valueSeed + 120;
    int tableIndex = 4 - (indexSeed * 3);
    byte[] bytes = new byte[length];
    int last = length - 1;
    int position = 0;
    // The start index is added to value only when the table is null. After initTables the table is
    // a non-null array, so this branch is skipped.
    if (table == null) {
      value += tableIndex;
      tableIndex++;
    }
    while (true) {
      bytes[position] = (byte) value;
      if (position == last) {
        // The hibyte constructor maps each byte to a char with high byte 0 and the byte's low 8
        // bits.
        result[0] = new String(bytes, 0);
        return;
      }
      // Longer names add each table delta to the running value. The table must extend past the
      // start index by length minus one entries.
      byte delta = table[tableIndex];
      position++;
      value = delta + value;
      tableIndex++;
    }
  }

  static void initTables() {
    methodNameBytes = new byte[]{};
    keySize = 179;
  }

  /**
   * Returns the stored level. The counter updates around it change only shared statics, not the
   * result.
   */
  public final int getLevel() {
    int step = accessStep + 105;
    accessTurn = step % 128;
    int parity = step % 2;
    int level = this.level;
    int next = accessTurn + 71;
    accessStep = next % 128;
    int nextParity = next % 2;
    return level;
  }

  /**
   * Returns the stored timestamp. The surrounding counter writes do not touch instance state.
   */
  public final long getTimestamp() {
    int current = accessStep;
    int step = current + 1;
    accessTurn = step % 128;
    int parity = step % 2;
    long timestamp = this.timestamp;
    int next = current + 1;
    accessTurn = next % 128;
    int nextParity = next % 2;
    return timestamp;
  }

  @Override
  public boolean equals(Object other) {
    // Identity short-circuits. A null or foreign-typed argument fails instanceof and reaches the
    // final false branch.
    if (this == other) {
      int step = accessStep + 47;
      accessTurn = step % 128;
      int parity = step % 2;
      return true;
    } else if (other instanceof ChallengeKey) {
      ChallengeKey challengeKey = (ChallengeKey) other;
      if (this.level != challengeKey.level) {
        int step = accessTurn + 69;
        accessStep = step % 128;
        int parity = step % 2;
        return false;
      }
      if (this.timestamp != challengeKey.timestamp) {
        int step = accessStep + 103;
        accessTurn = step % 128;
        if (step % 2 != 0) {
          return false;
        }
        throw null;
      }
      return true;
    } else {
      int step = accessStep + 49;
      accessTurn = step % 128;
      int parity = step % 2;
      return false;
    }
  }

  @Override
  public int hashCode() {
    int step = accessStep + 43;
    accessTurn = step % 128;
    int parity = step % 2;
    // Long.hashCode folds the timestamp as (int)(t ^ (t >>> 32)). For example, level 2 and
    // timestamp 5 give 62 + 5 = 67. Equal keys share both fields, so their hashes match.
    int hashCode = (31 * this.level) + Long.hashCode(this.timestamp);
    int next = accessStep + 65;
    accessTurn = next % 128;
    if (next % 2 != 0) {
      return hashCode;
    }
    throw null;
  }

  @Override
  @NotNull
  public String toString() {
    Object[] firstPart = new Object[1];
    // The text is the first decoded piece, then the level, the second decoded piece and the
    // timestamp. The decode lengths, offsets and rotations combine constants with platform query
    // results.
    decode("", false, 36 - TextUtils.getOffsetAfter("", 0), 215 - (ViewConfiguration.getScrollDefaultDelay() >> 16), (ViewConfiguration.getDoubleTapTimeout() >> 16) + 26, firstPart);
    String firstText = ((String) firstPart[0]).intern();
    int level = this.level;
    long elapsedCpuTime = Process.getElapsedCpuTime();
    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
    Object[] secondPart = new Object[1];
    decode("", true, 19 - (elapsedCpuTime < 0 ? -1 : elapsedCpuTime == 0 ? 0 : 1), 212 - (zoomControlsTimeout < 0 ? -1 : zoomControlsTimeout == 0 ? 0 : 1), 10 - ExpandableListView.getPackedPositionType(0L), secondPart);
    String text = firstText.concat(String.valueOf(level)).concat(((String) secondPart[0]).intern()).concat(String.valueOf(this.timestamp)).concat("");
    int step = accessTurn + 5;
    accessStep = step % 128;
    if (step % 2 != 0) {
      throw null;
    }
    return text;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so the throwable is thrown unchanged. The RuntimeException return type
    // lets callers write throw sneakyThrow(t) even though this method never returns.
    throw (T) thrown;
  }
}
