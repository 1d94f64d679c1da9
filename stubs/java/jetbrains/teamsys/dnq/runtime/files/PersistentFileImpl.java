// Stand-in for the maker's transient store: the persistent class of entity type "PersistentFile" (a stored file:
// name, content blob, size, mimeType, charset, created). Its run() registers it like the program's own classes.
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;

public class PersistentFileImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "PersistentFile";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  private static Entity create(String name, String mimeType) {
    Entity file = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(file, "name", name, String.class);
    if (mimeType == null && name != null) {
      mimeType = URLConnection.guessContentTypeFromName(name);
    }
    PrimitiveAssociationSemantics.set(file, "mimeType", mimeType == null ? "application/octet-stream" : mimeType, String.class);
    PrimitiveAssociationSemantics.set(file, "created", System.currentTimeMillis(), Long.class);
    return file;
  }

  private static Entity content(Entity file, byte[] content) {
    PrimitiveAssociationSemantics.setBlob(file, "content", new ByteArrayInputStream(content));
    PrimitiveAssociationSemantics.set(file, "size", (long) content.length, Long.class);
    return file;
  }

  public static Entity constructor(File content, String name) {
    try {
      return content(create(name, null), Files.readAllBytes(content.toPath()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static Entity constructor(DiskFileItem item) {
    return content(create(FilenameUtils.getName(item.getName()), item.getContentType()), item.get());
  }

  public static Entity constructor(InputStream content, String name, String charset) {
    try {
      Entity file = create(name, null);
      PrimitiveAssociationSemantics.set(file, "charset", charset, String.class);
      return content(file, content.readAllBytes());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String getName(Entity file) {
    return PrimitiveAssociationSemantics.get(file, "name", String.class, null);
  }

  public String getBaseName(Entity file) {
    return FilenameUtils.getBaseName(getName(file));
  }

  /**
   * Renames the file keeping its extension.
   */
  public void setBaseName(String baseName, Entity file) {
    String extension = FilenameUtils.getExtension(getName(file));
    PrimitiveAssociationSemantics.set(file, "name", extension == null || extension.isEmpty() ? baseName : baseName + "." + extension, String.class);
  }

  public String getMimeType(Entity file) {
    return PrimitiveAssociationSemantics.get(file, "mimeType", String.class, "application/octet-stream");
  }

  public boolean isImage(Entity file) {
    return getMimeType(file).startsWith("image/");
  }

  /**
   * Scales the image to width x height, stored as PNG.
   */
  public void resize(int width, int height, Entity file) {
    try {
      BufferedImage image = ImageIO.read(PrimitiveAssociationSemantics.getBlob(file, "content"));
      if (image == null) {
        throw new IllegalArgumentException(getName(file) + " is not an image");
      }
      BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = scaled.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      graphics.drawImage(image, 0, 0, width, height, null);
      graphics.dispose();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(scaled, "png", png);
      content(file, png.toByteArray());
      PrimitiveAssociationSemantics.set(file, "mimeType", "image/png", String.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
