package info.belvono.IoTP;

import java.io.File;

public class MyFile extends File {
  public MyFile(String pathname) {
    super(pathname);
  }

  /**
   * Shows the path with the working directory prefix removed, e.g. "/w/src/a.ino" becomes
   * "src/a.ino" when the working dir is "/w".
   */
  public String toString() {
    String dir = new String(App.workingDir + File.separator);
    // backslashes must be escaped for use as a regex
    if (dir.contains("\\")) dir = dir.replace("\\", "\\\\");
    // replaceAll treats dir as a regex, so other regex characters in the path are not escaped.
    return super.toString().replaceAll(dir, "");
  }
}
