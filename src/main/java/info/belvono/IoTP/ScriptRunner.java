package info.belvono.IoTP;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs a platform script (.bat on Windows, .sh elsewhere) as a child process and echoes its output
 * into a console window.
 */
public class ScriptRunner implements Runnable {
  String scriptfile, scriptfile_base, srcfile;
  Thread thread;
  Process process;
  String originalButtonLabel;
  ArrayList<String> comlist;

  public ScriptRunner(String shfile, String targetfile) {
    this.scriptfile_base = shfile;
    this.scriptfile = App.isWindows ? this.scriptfile_base + ".bat" : this.scriptfile_base + ".sh";
    this.srcfile = targetfile;
    prepareComList();
  }

  /**
   * Toggles: starts the runner thread if idle, otherwise kills the running process; process is set
   * only once run() has started it, so a stop before that kills nothing.
   */
  public void startstop() {
    if (thread == null) { // スレッドが起動していないとき
      thread = new Thread(this);
      thread.start();
    } else { // スレッドが起動中のとき
      if (process != null) process.destroyForcibly();
      thread = null;
    }
  }

  /**
   * Builds the command line as interpreter, script, optional source file, optional serial name;
   * empty or null arguments are skipped.
   */
  public void prepareComList() {
    comlist = new ArrayList<String>();
    if (App.isWindows) { // Windows
      SerialWindow.check(false);
      comlist.add("cmd");
      comlist.add("/c");
      comlist.add("start");
      comlist.add(scriptfile);
      if (srcfile != null && srcfile.length() > 0) comlist.add(srcfile);
      if (App.serialName != null) comlist.add(App.serialName);
    } else { // Mac
      comlist.add("bash");
      comlist.add(scriptfile);
      if (srcfile != null && srcfile.length() > 0) comlist.add(srcfile);
      if (App.serialName!= null) comlist.add(App.serialName);
    }

    // The open serial window on the target port is closed so the script can use the port.
    for (String key : SerialWindow.hash.keySet()) {
      if(!key.equals(App.serialName)) continue;
      SerialWindow swin = SerialWindow.hash.get(key);
      if (swin != null) swin.closeSerialPort(null);
    }

    // Every console window on the stack is closed before a new run.
    while (!JTAConsole.winStack.isEmpty()) {
      JTAConsole jcon = JTAConsole.winStack.pop();
      jcon.closeWin();
    }
  }

  public void run() {
    ProcessBuilder processBuilder = new ProcessBuilder(comlist);
    processBuilder.directory(new File(App.workingDir));
    processBuilder.redirectErrorStream(true); // エラー出力もコンソールに出す

    JTAConsole con = new JTAConsole("(Exec) " + scriptfile + " " + srcfile);
    con.Systemoutprintln("=== 実行開始 ===");

    if (App.isWindows) {
      con.Systemoutprintln("=== バッチファイルを実行します ===");
      con.Systemoutprintln(String.join(" ", comlist.toArray(new String[0])));
    }

    try {
      process = processBuilder.start();
      // Output reading starts before waitFor so the process is not stalled on a full pipe.
      con.startBR(process);
      // wait for the process to terminate.
      process.waitFor();
    } catch (IOException | InterruptedException ex) {
      ex.printStackTrace();
      con.Systemoutprintln(ex.toString());
    }

    con.Systemoutprintln("=== 終了 === (ALT+Wで閉じる)");

    // Cleared so the next startstop starts a fresh run, unless a newer run has taken the field.
    if (thread == Thread.currentThread()) thread = null;

    // After an upload the serial window for the port is rebuilt, since it was closed before the
    // run.
    if (scriptfile_base.startsWith("Upload")) {
      SerialWindow.disposeByName(App.serialName);
      SerialWindow.invoke(false);
    }
    if (App.isWindows) { // Windows
      con.windowClosing(null);
      con.frame.dispose();
    }
  }
}
