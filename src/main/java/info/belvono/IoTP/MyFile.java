package info.belvono.IoTP;

import java.io.File;
import java.util.regex.Pattern;

public class MyFile extends File {
  public MyFile(String pathname) {
    super(pathname);
  }

  /**
   * Shows the path with the working directory prefix removed, e.g. "/w/src/a.ino" becomes
   * "src/a.ino" when the working dir is "/w".
   */
  public String toString() {
    String dir = App.workingDir + File.separator;
    // dir is quoted, so the path is matched as it is, and only at the start.
    return super.toString().replaceFirst("^" + Pattern.quote(dir), "");
  }
}
