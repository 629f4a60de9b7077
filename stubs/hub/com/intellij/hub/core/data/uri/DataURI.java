// Stand-in for Hub's client library: a base64 data: URI.
package com.intellij.hub.core.data.uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataURI {
  private static final Pattern FORM = Pattern.compile("data:([^;,]*);base64,(.*)", Pattern.DOTALL);
  private final String mimeType;
  private final byte[] content;

  public DataURI(String mimeType, InputStream content) {
    if (content == null) throw new IllegalArgumentException("No content");
    this.mimeType = mimeType;
    try (content) { this.content = content.readAllBytes(); } catch (IOException e) { throw new IllegalArgumentException(e); }
  }

  public DataURI(String dataUri) {
    Matcher m = FORM.matcher(dataUri);
    if (!m.matches()) throw new IllegalArgumentException("Not a base64 data URI");
    mimeType = m.group(1);
    content = Base64.getMimeDecoder().decode(m.group(2));
  }

  public String getDataURI() { return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(content); }
  public byte[] getContent() { return content; }
  public String getMimeType() { return mimeType; }
}
