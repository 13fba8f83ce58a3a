package info.belvono.IoTP;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CommandRunner implements Runnable{
	
	public static String prompt = "> ";

	String command;
	Thread thread;
	Process process;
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
			process.destroyForcibly();
			thread = null;
		}
	}
	
	@Override
	public void run() {
		List<String> cmds = Arrays.asList(command.split(" "));
		ProcessBuilder processBuilder = new ProcessBuilder(cmds);
		processBuilder.directory(new File(workingDir));
		JTAConsole con = new JTAConsole("(Exec) "+command);
		con.Systemoutprintln("=== 実行開始 ===");
		con.Systemoutprintln(prompt+ command);
		try {
			process = processBuilder.start();  // 戻り値のProcessを保存しておく
			con.startBR(process);
			process.waitFor();
		} catch (IOException | InterruptedException e1) {
			e1.printStackTrace();
		}
		con.Systemoutprintln("=== 終了 === (ALT+Wで閉じる)");
		thread = null;
	}

}
