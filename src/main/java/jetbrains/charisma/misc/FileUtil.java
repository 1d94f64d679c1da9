package jetbrains.charisma.misc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {
  private FileUtil() {
  }

  /**
   * A new empty temporary file named after the given file name (same extension), deleted when the program ends.
   */
  public static File createTempFile(String name) throws IOException {
    String baseName = FilenameUtils.getBaseName(name);
    String extension = FilenameUtils.getExtension(name);
    File file = File.createTempFile(baseName.length() < 3 ? baseName + "___" : baseName, extension.length() == 0 ? null : "." + extension);
    file.deleteOnExit();
    return file;
  }
}
