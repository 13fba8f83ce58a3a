/*
 * Starts the tool and offers it a self-update path. main searches the user's home for folders
 * named SampleSrc and lets the user pick one through FolderSelector. It stores the chosen folder
 * as the shared working directory and opens a Launcher window on it. isLatest reads the first line
 * of the listing at downloadurl as the newest jar name and compares it with the running jar's file
 * name; download saves that jar beside the current one, and reboot starts it in a new process.
 * download depends on latestVersion from isLatest, and all three depend on execPath from main.
 */
package info.belvono.IoTP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class App {
	/**
	 * Root of the SampleSrc search.
	 */
	static String userhome = System.getProperty("user.home");
	static ArrayList<File> iotDirs;
	/**
	 * Set once in main from the chosen folder; CommandRunner and Editor read it as their base
	 * directory.
	 */
	static String workingDir;
	
	/**
	 * First trimmed line of the download listing, or null when the listing could not be read or
	 * was empty.
	 */
	public static String latestVersion;
	
	/**
	 * Location the running code was loaded from: the jar file itself, or a directory named
	 * "classes" when run from compiled classes.
	 */
	public static Path execPath;
	public static String downloadurl = "https://downloads.example/IoTP/target/";
	public static boolean isWindows;
	public static String serialName;
	
	static {
		// The result decides how reboot launches the new jar.
		String os = System.getProperty("os.name").toLowerCase();
		isWindows = os.contains("windows"); 
	}
	public static void main(String[] args) {
		// 未捕捉の例外を無視する
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// 何もしない
			}
		});
		
		try {
			execPath = getApplicationPath(App.class);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// SampleSrcフォルダを探す
		iotDirs = new ArrayList<>();
		// Level 0 lists the home's children and level 3 still lists, so SampleSrc folders up to
		// four directories below home are found.
		findSampleSrcRecursive(new File(userhome), iotDirs , 0);
		
		// With one match the selector returns it without showing a dialog; with none, or on
		// cancel, it returns null and the program exits below.
		FolderSelector<File> fs = new FolderSelector<File>(iotDirs, "フォルダが複数みつかりました。フォルダを選択してください。", "フォルダが1つもみつかりませんでした");
		
		File ret = fs.getSelectedItem();
		if (ret == null) System.exit(0);
		workingDir = ret.getAbsolutePath();
		System.out.println(ret);
		
		// The Launcher is built on the Swing event thread.
		SwingUtilities.invokeLater(() -> {
			new Launcher(ret).setVisible(true);
		});
	}
	
	/**
	 * A folder named SampleSrc is collected but not entered, so a SampleSrc nested inside another
	 * is not found. Unreadable directories give a null listing and are skipped.
	 */
	public static void findSampleSrcRecursive(File dir, ArrayList<File>iotDirs, int level) {
		if (level > 3) return;
		File[] list = dir.listFiles(new FileFilter() {
			public boolean accept(File path) {
				return path.isDirectory();
			}
		});
		if (list == null) return;
		for (File tempdir : list) {
			if (tempdir.getName().equals("SampleSrc"))
			{
				iotDirs.add(tempdir);
			}
			else
				findSampleSrcRecursive(tempdir,iotDirs, level + 1);
		}
	}
	
	public static Path getApplicationPath(Class<?> cls) throws URISyntaxException {
		return Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
	}
	
	/**
	 * Every line is read but only the first is kept. Any network or read failure is swallowed and
	 * leaves latestVersion null, and equals(null) is false, so "not latest" is reported unless
	 * running from a classes directory.
	 */
	public static boolean isLatest() {
		latestVersion = null;
		try {
			URL url = new URL(downloadurl);
			InputStream is = url.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (latestVersion == null)
				{
					latestVersion = line.trim();
					System.out.println(line);
				}
			}
			reader.close();
		} catch (Exception ex) {
		}

		System.out.println("["+latestVersion+"]");
		if (execPath.getFileName().toString().equals("classes"))
			   return true; // eclipseでの開発時
		// Example: running IoTP-x.jar while the listing's first line is IoTP-x.jar gives true.
		return execPath.getFileName().toString().equals(latestVersion); // 確認できなかったときは latestVersion が null
	}

	/**
	 * Writes the jar into the running jar's directory under the latestVersion name and returns its
	 * absolute path. Any failure, including a null latestVersion, returns null.
	 */
	public static String download() {
		try {
			URL url = new URL(downloadurl + "/" + latestVersion);
			ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream());
			File execjar = new File(execPath.getParent().toString() + File.separator + latestVersion);
			FileOutputStream fileOutputStream = new FileOutputStream(execjar);
			FileChannel fileChannel = fileOutputStream.getChannel();
			try {
				// The finally block closes both channels and the stream even when the copy throws.
				fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
			} finally {
				readableByteChannel.close();
				fileChannel.close();
				fileOutputStream.close(); // 開いているfileOutputStreamを閉じる
			}
			// ダウンロードしたjarに実行権限を付ける
			execjar.setExecutable(true);	
			
			return execjar.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Launch failures are ignored. Either way, a new thread is then started on Launcher.theapp.
	 */
	public static void reboot(String pathfile) {
		ProcessBuilder processBuilder;
		String com;
		if (isWindows) {
            // Each backslash is doubled, e.g. C:\a\b.jar becomes C:\\a\\b.jar, before the name and
            // parent are taken.
            pathfile = pathfile.replaceAll("\\\\", "\\\\\\\\");
			com = "java -jar "+new File(pathfile).getName();
			processBuilder = new ProcessBuilder("cmd", "/c", com);
			processBuilder.directory(new File(pathfile).getParentFile()); // jarの置き場所で起動する
		} else {
			com = "sleep 1 ; java -jar \"$0\""; // パスは引数で渡す
			// The path is passed as $0 inside quotes, so a path with spaces stays one argument;
			// sleep 1 delays the start by a second.
			processBuilder = new ProcessBuilder("bash", "-c", com, pathfile);
		}
		System.out.println(com);
		try {
			processBuilder.start();
		} catch (Exception e) {
		}
		new Thread(Launcher.theapp).start();
	}
}
