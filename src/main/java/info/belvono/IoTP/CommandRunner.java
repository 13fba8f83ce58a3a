/*
 * Runs one external command on its own thread and shows its combined standard and error output in
 * a new JTAConsole window titled with the command. startstop toggles the command: the first call
 * starts the thread, and the next destroys the process and clears the thread so a later call
 * starts afresh. Without an explicit directory it uses App.workingDir, so App.main must have set
 * it first.
 */
package info.belvono.IoTP;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CommandRunner implements Runnable{
	
	public static String prompt = "> ";

	String command;
	volatile Thread thread;
	volatile Process process;
	String workingDir;
	
	public CommandRunner(String cmd) {
		command = cmd;
		workingDir = App.workingDir;
	}
	
	public CommandRunner(String cmd, String chdir) {
		command = cmd;
		if (chdir == null) workingDir = App.workingDir;
		else workingDir = chdir;
	}

	public void startstop() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		} else {
			if (process != null) process.destroyForcibly();
			thread = null;
		}
	}
	
	@Override
	public void run() {
		// The command is split on single spaces with no quoting, e.g. "make upload" becomes
		// ["make", "upload"]; an argument containing spaces is split apart.
		List<String> cmds = Arrays.asList(command.split(" "));
		ProcessBuilder processBuilder = new ProcessBuilder(cmds);
		processBuilder.directory(new File(workingDir));
		processBuilder.redirectErrorStream(true); // エラー出力もコンソールに出す
		JTAConsole con = new JTAConsole("(Exec) "+command);
		con.Systemoutprintln("=== 実行開始 ===");
		con.Systemoutprintln(prompt+ command);
		try {
			process = processBuilder.start();  // 戻り値のProcessを保存しておく
			con.startBR(process);
			process.waitFor();
		} catch (IOException | InterruptedException e1) {
			e1.printStackTrace();
			con.Systemoutprintln(e1.toString());
		}
		con.Systemoutprintln("=== 終了 === (ALT+Wで閉じる)");
		// Clears the field only if this thread still owns it, so an old run that ends after a
		// stop-and-restart does not clear the new thread.
		if (thread == Thread.currentThread()) thread = null;
	}

}
