/*
 * Parses a data URL once, in the constructor, keeping the mime type and the decoded bytes;
 * getContent returns a new stream over the same array on each call.
 */
package jetbrains.charisma.persistent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * File content sent as a data URL ("data:image/png;base64,iVBOR..."): its mime type, size and bytes.
 */
public class Base64Attach {
  private final String mimeType;
  private final byte[] content;

  public Base64Attach(String dataUrl) {
    // Input with no comma gives -1, and the substring below then throws
    // StringIndexOutOfBoundsException.
    int comma = dataUrl.indexOf(',');
    String header = dataUrl.substring(0, comma);
    int colon = header.indexOf(':');
    int semicolon = header.indexOf(';');
    // Example: the header "data:image/png;base64" has its colon at 4 and semicolon at 14, giving
    // "image/png"; with no semicolon the type runs to the end of the header.
    this.mimeType = header.substring(colon + 1, semicolon < 0 ? header.length() : semicolon);
    // Whitespace around the payload is trimmed; characters outside Base64 make the decoder throw
    // IllegalArgumentException.
    this.content = Base64.getDecoder().decode(dataUrl.substring(comma + 1).trim());
  }

  public String getMimeType() {
    return mimeType;
  }

  public long getSize() {
    return content.length;
  }

  public InputStream getContent() {
    return new ByteArrayInputStream(content);
  }
}
