/*
 * Watches the serial ports once a second and tells the launcher and the serial monitor windows
 * when the set of ports changes. The constructor first runs arduino-cli board list to fill a table
 * of names to exclude, and then starts a polling thread that loops while thread is non-null. Each
 * poll builds a space-separated string of port names that start with cu.usbserial or COM and are
 * not excluded. When that string differs from the previous one, the valid list and the port map
 * are rebuilt and the launcher title and menu are updated. Monitors of vanished ports are then
 * disposed, and monitors of newly listed ports are reconnected.
 */
package info.belvono.IoTP;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class SerialChecker implements Runnable {
  Launcher launcher;
  Thread thread;
  /**
   * Starts empty, so the first poll that sees any port is treated as a change.
   */
  String last_connections;
  ArrayList<String> validSerialNames;
  /**
   * Used as a set: each key maps to itself.
   */
  Hashtable<String, String> invalidSerialNames;
  Hashtable<String, SerialPort> portHash;

  public SerialChecker(Launcher _launcher) {
    this.launcher = _launcher;
    last_connections = "";
    validSerialNames = new ArrayList<String>();
    invalidSerialNames = new Hashtable<String, String>();
    // Filled before the thread starts, so the very first poll already skips these names.
    getBoardListForInvalid();
    portHash = new Hashtable<String, SerialPort>();
    thread = new Thread(this);
    thread.start();
  }

  private void getBoardListForInvalid() {
    // On Windows the program is run from the bin folder under the user's home; elsewhere
    // arduino-cli must be found on the PATH.
    ProcessBuilder processBuilder = new ProcessBuilder("arduino-cli", "board", "list");
    if (App.isWindows) {
      System.out.println(App.userhome + File.separator + "bin" + File.separator + "arduino-cli");
      processBuilder = new ProcessBuilder(App.userhome + File.separator + "bin" + File.separator + "arduino-cli", "board", "list");
    }
    ArrayList<String> out = new ArrayList<String>();
    try {
      Process process = processBuilder.start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines containing "(USB)" are dropped here, so those boards are never excluded.
        if (line.indexOf("(USB)") == -1) out.add(line);
      }
      reader.close();
      process.waitFor();
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
    // Each remaining line without the text シリアル adds its first space-separated token to the
    // excluded names; if the command fails, out stays empty and nothing is excluded.
    for (String s : out) {
      String[] parts = s.split(" ");
      if (s.indexOf("シリアル") == -1) {
        invalidSerialNames.put(parts[0],parts[0]);
      }
    }
  }

  public void run() {
    // The sleep comes before each check, so the first check runs about a second after
    // construction.
    while (thread != null) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      check_update();
    }
  }

  void check_update() {
    String currentString = getCurrentSerialNames();
    if (!last_connections.equals(currentString)) { // change of serial ports detected.
      System.out.println("Serial state changed");
      System.out.println(currentString);
      updateSerialNames();
      launcher.updateTitle(currentString);
      launcher.updateSerialMenu(validSerialNames);
      // The direction is chosen by string length: "COM3 COM4" (9 chars) becoming "COM3" (4) is a
      // disconnect, while "COM3" becoming "COM4" (same length) takes the connect branch.
      if (last_connections.length() > currentString.length()) { // port disconnected.
        String[] sep = last_connections.split(" ");
        Hashtable<String, String>currentHash = new Hashtable<String, String>();
        for (String t : validSerialNames) currentHash.put(t, t);
        for (String s : sep) {
          // Any old name missing from the refreshed list loses its monitor window.
          if (currentHash.get(s) == null) {
            SerialWindow deadWin = SerialWindow.hash.get(s);
            if(deadWin != null)deadWin.disposeWin();
          }
        }
      }else{ // port connected.
        // Each port that was not listed before gets its monitor back, if it had one.
        List<String> last = Arrays.asList(last_connections.split(" "));
        for (String key : validSerialNames) {
          // Splitting an empty last_connections gives one empty token, so on the first change
          // every port that already has a monitor is reconnected.
          if(SerialWindow.hash.get(key)!=null && !last.contains(key)){
            SerialWindow.hash.get(key).reconnect();
          }
        }
      }
    }
    // Saved on every poll, so the next comparison is always against the latest state.
    last_connections = currentString;
  }

  /**
   * Uses the same filter as updateSerialNames; after trimming, ports COM3 and COM5 give "COM3
   * COM5", and no matching port gives an empty string.
   */
  String getCurrentSerialNames() {
    SerialPort[] ports = SerialPort.getCommPorts();
    StringBuffer sb = new StringBuffer();
    for (SerialPort sp : ports) {
      String name = sp.getSystemPortName();
      if ((name.startsWith("cu.usbserial") || name.startsWith("COM")) && !invalidSerialNames.containsKey(name)) {
        sb.append(name + " ");
      }
    }
    return sb.toString().trim();
  }

  /**
   * Both collections are cleared and refilled from a new port scan, keeping the order given by
   * getCommPorts, and portHash maps each kept name to its SerialPort.
   */
  void updateSerialNames() {
    validSerialNames.clear();
    portHash.clear();
    SerialPort[]ports = SerialPort.getCommPorts();
    for (SerialPort sp : ports) {
      String name = sp.getSystemPortName();
      if ((name.startsWith("cu.usbserial") || name.startsWith("COM")) && !invalidSerialNames.containsKey(name)) {
        validSerialNames.add(name);
        portHash.put(name,sp);
      }
    }
  }
}
