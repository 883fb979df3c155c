/*
 * Parses JSON text into Java values and writes such values back to JSON text. Objects become
 * LinkedHashMap in member order, arrays become ArrayList, and numbers become Long or Double.
 * Parsing is recursive descent over one source string with a single shared offset cursor: each
 * read method consumes exactly its own token and leaves the cursor just past it. Both directions
 * cap nesting at MAX_DEPTH and cap text length. Every failure is an IllegalArgumentException,
 * including duplicate members, trailing data, bad escapes and non-finite numbers.
 */
package com.dratara.p2p;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small strict JSON parser and serializer.
 */
public final class MiniJson {
  /**
   * Shared nesting limit. When parsing, a container's depth is its nesting level, so 64 nested
   * arrays pass and a 65th fails in requireContainerDepth.
   */
  private static final int MAX_DEPTH = 64;
  private final String source;
  /**
   * Cursor into source; it only moves forward, and only through consume, readLiteral, readString
   * and readNumber.
   */
  private int offset;

  private MiniJson(String source) { this.source = source; }

  /**
   * Applies a default limit of 65,536 UTF-16 characters on the input length.
   */
  public static Object parse(String source) { return parse(source, 65_536); }

  public static Object parse(String source, int maximumCharacters) {
    // A null source fails here too, with the same size message, before any parsing.
    if (source == null || maximumCharacters < 1 || source.length() > maximumCharacters)
      throw new IllegalArgumentException("JSON response is too large");
    var parser = new MiniJson(source);
    var value = parser.readValue(0);
    // Only whitespace may follow the top-level value, so an input like "1 2" stops at the second
    // value and fails as trailing data.
    parser.skipWhitespace();
    if (parser.offset != source.length()) throw new IllegalArgumentException("Trailing JSON data");
    return value;
  }

  /** Serialize a strict MiniJson value; invalid runtime values fail before emission. */
  public static String stringify(Object value) { return write(value); }

  /**
   * The size limit is checked on the finished text, so an oversized value is fully serialized
   * before it is rejected.
   */
  static String write(Object value) {
    var builder = new StringBuilder();
    writeValue(builder, value, 0);
    if (builder.length() > 32_768)
      throw new IllegalArgumentException("JSON request is too large");
    return builder.toString();
  }

  private Object readValue(int depth) {
    if (depth > MAX_DEPTH) throw new IllegalArgumentException("JSON nesting is too deep");
    skipWhitespace();
    if (offset >= source.length()) throw new IllegalArgumentException("Unexpected end of JSON");
    // The first character picks the value type; anything unrecognized goes to readNumber, which
    // throws when no number starts there.
    return switch (source.charAt(offset)) {
      case '{' -> readObject(depth + 1);
      case '[' -> readArray(depth + 1);
      case '"' -> readString();
      case 't' -> readLiteral("true", Boolean.TRUE);
      case 'f' -> readLiteral("false", Boolean.FALSE);
      case 'n' -> readLiteral("null", null);
      default -> readNumber();
    };
  }

  /**
   * Requires a string key, a colon and a value per member; "{}" returns an empty map, while a
   * trailing comma fails because readString then meets '}' instead of '"'.
   */
  private Map<String, Object> readObject(int depth) {
    requireContainerDepth(depth);
    expect('{');
    var values = new LinkedHashMap<String, Object>();
    skipWhitespace();
    if (consume('}')) return values;
    while (true) {
      var key = readString();
      skipWhitespace();
      expect(':');
      // The duplicate check runs after the colon and before the value is read, so a repeated key
      // fails even if its value is malformed.
      if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate JSON member");
      // Members are read at the container's own depth, because readValue adds one only when it
      // opens a nested container.
      values.put(key, readValue(depth));
      skipWhitespace();
      if (consume('}')) return values;
      expect(',');
      skipWhitespace();
    }
  }

  /**
   * Same loop shape as readObject; "[1,]" fails because readValue sends ']' to readNumber.
   */
  private List<Object> readArray(int depth) {
    requireContainerDepth(depth);
    expect('[');
    var values = new ArrayList<Object>();
    skipWhitespace();
    if (consume(']')) return values;
    while (true) {
      values.add(readValue(depth));
      skipWhitespace();
      if (consume(']')) return values;
      expect(',');
      skipWhitespace();
    }
  }

  /**
   * Skips leading whitespace itself, so object keys may be preceded by spaces or newlines.
   */
  private String readString() {
    skipWhitespace();
    expect('"');
    var value = new StringBuilder();
    while (offset < source.length()) {
      var character = source.charAt(offset++);
      if (character == '"') return value.toString();
      // Raw characters below 0x20 must be escaped; DEL and all non-ASCII characters pass through
      // unchanged.
      if (character < 0x20) throw new IllegalArgumentException("Control character in JSON string");
      if (character != '\\') { value.append(character); continue; }
      if (offset >= source.length()) throw new IllegalArgumentException("Invalid JSON escape");
      var escaped = source.charAt(offset++);
      switch (escaped) {
        case '"' -> value.append('"');
        case '\\' -> value.append('\\');
        case '/' -> value.append('/');
        case 'b' -> value.append('\b');
        case 'f' -> value.append('\f');
        case 'n' -> value.append('\n');
        case 'r' -> value.append('\r');
        case 't' -> value.append('\t');
        // Exactly four hex digits form one UTF-16 code unit; a surrogate pair arrives as two
        // escapes appended one after the other.
        case 'u' -> {
          if (offset + 4 > source.length()) throw new IllegalArgumentException("Invalid Unicode escape");
          var codeUnit = 0;
          for (var index = offset; index < offset + 4; index++) {
            var hex = source.charAt(index);
            // Only ASCII hexadecimal digits are accepted.
            var digit = hex >= '0' && hex <= '9' ? hex - '0'
                : hex >= 'a' && hex <= 'f' ? hex - 'a' + 10
                : hex >= 'A' && hex <= 'F' ? hex - 'A' + 10
                : -1;
            if (digit < 0) throw new IllegalArgumentException("Invalid Unicode escape");
            // Each digit shifts in four bits, e.g. "00e9" gives 0, 0, 14, 9, which accumulate to
            // 0xE9.
            codeUnit = (codeUnit << 4) | digit;
          }
          value.append((char) codeUnit);
          // The cursor advances only after all four digits have passed validation.
          offset += 4;
        }
        default -> throw new IllegalArgumentException("Invalid JSON escape");
      }
    }
    throw new IllegalArgumentException("Unterminated JSON string");
  }

  private Object readLiteral(String literal, Object value) {
    // Matches the whole word, so "tru" fails here; "trueX" passes here and then fails as trailing
    // data or an unexpected token.
    if (!source.startsWith(literal, offset)) throw new IllegalArgumentException("Invalid JSON literal");
    offset += literal.length();
    return value;
  }

  /**
   * Accepts an optional minus, an integer part with no leading zeros, an optional fraction and an
   * optional exponent; a leading '+' falls through to the integer check and fails.
   */
  private Number readNumber() {
    var start = offset;
    consume('-');
    var integerStart = offset;
    if (consume('0')) {
      // A zero may not be followed by another digit, so "01" is rejected.
      if (offset < source.length() && asciiDigit(source.charAt(offset)))
        throw new IllegalArgumentException("Invalid JSON number");
    } else {
      while (offset < source.length() && asciiDigit(source.charAt(offset))) offset++;
      // Fails when no integer digit follows, e.g. "-" alone or a letter.
      if (offset == integerStart) throw new IllegalArgumentException("Invalid JSON number");
    }
    var fractional = false;
    if (consume('.')) {
      fractional = true;
      var digitsStart = offset;
      while (offset < source.length() && asciiDigit(source.charAt(offset))) offset++;
      // A fraction needs at least one digit, so "1." fails.
      if (offset == digitsStart) throw new IllegalArgumentException("Invalid JSON number");
    }
    if (offset < source.length()
        && (source.charAt(offset) == 'e' || source.charAt(offset) == 'E')) {
      // An exponent alone also yields a Double, so "1e2" parses as 100.0.
      fractional = true;
      offset++;
      if (offset < source.length()
          && (source.charAt(offset) == '+' || source.charAt(offset) == '-')) offset++;
      var digitsStart = offset;
      while (offset < source.length() && asciiDigit(source.charAt(offset))) offset++;
      if (offset == digitsStart) throw new IllegalArgumentException("Invalid JSON number");
    }
    var text = source.substring(start, offset);
    try {
      // Integer text becomes a Long; "9223372036854775808" overflows, and its
      // NumberFormatException is rethrown as an invalid number.
      if (!fractional) return Long.parseLong(text);
      var value = Double.parseDouble(text);
      // Text such as "1e400" parses to infinity and is rejected here.
      if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite JSON number");
      return value;
    } catch (NumberFormatException error) {
      throw new IllegalArgumentException("Invalid JSON number", error);
    }
  }

  private static boolean asciiDigit(char character) {
    return character >= '0' && character <= '9';
  }

  private static void requireContainerDepth(int depth) {
    if (depth > MAX_DEPTH) throw new IllegalArgumentException("JSON nesting is too deep");
  }

  private void skipWhitespace() {
    // Only the four JSON whitespace characters are skipped.
    while (offset < source.length() && switch (source.charAt(offset)) {
      case ' ', '\n', '\r', '\t' -> true;
      default -> false;
    }) offset++;
  }

  private void expect(char expected) {
    if (!consume(expected)) throw new IllegalArgumentException("Unexpected JSON token");
  }

  private boolean consume(char expected) {
    // Advances only on a match; at end of input it returns false rather than throwing.
    if (offset < source.length() && source.charAt(offset) == expected) {
      offset++;
      return true;
    }
    return false;
  }

  /**
   * Dispatches on runtime type. A depth is counted for every value, including scalars inside
   * containers, and only Map keys that are Strings are accepted.
   */
  private static void writeValue(StringBuilder output, Object value, int depth) {
    if (depth > MAX_DEPTH) throw new IllegalArgumentException("JSON nesting is too deep");
    if (value == null) output.append("null");
    else if (value instanceof String string) writeString(output, string);
    else if (value instanceof Number number) {
      if (number instanceof Double d && !Double.isFinite(d))
        throw new IllegalArgumentException("Non-finite JSON number");
      // The number is appended through its toString, e.g. Long 5 gives "5" and Double 1.0 gives
      // "1.0".
      output.append(number);
    }
    else if (value instanceof Boolean flag) output.append(flag);
    else if (value instanceof Map<?, ?> map) {
      output.append('{');
      var first = true;
      // Entries are written in the map's own iteration order.
      for (var entry : map.entrySet()) {
        if (!(entry.getKey() instanceof String key)) throw new IllegalArgumentException("JSON object key must be a string");
        if (!first) output.append(',');
        first = false;
        writeString(output, key); output.append(':');
        writeValue(output, entry.getValue(), depth + 1);
      }
      output.append('}');
    } else if (value instanceof Iterable<?> values) {
      output.append('[');
      var first = true;
      for (var item : values) {
        if (!first) output.append(',');
        first = false;
        writeValue(output, item, depth + 1);
      }
      output.append(']');
    } else throw new IllegalArgumentException("Unsupported JSON value");
  }

  private static void writeString(StringBuilder output, String value) {
    output.append('"');
    for (var index = 0; index < value.length(); index++) {
      var character = value.charAt(index);
      switch (character) {
        case '"' -> output.append("\\\"");
        case '\\' -> output.append("\\\\");
        case '\b' -> output.append("\\b");
        case '\f' -> output.append("\\f");
        case '\n' -> output.append("\\n");
        case '\r' -> output.append("\\r");
        case '\t' -> output.append("\\t");
        default -> {
          if (character < 0x20) output.append("\\u%04x".formatted((int) character));
          else output.append(character);
        }
      }
    }
    output.append('"');
  }
}
