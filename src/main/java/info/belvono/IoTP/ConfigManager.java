/*
 * Keeps a date stamp in .iotp.conf in a given directory, or in the user's home when none is given.
 * write stores the date ten days ahead, and readAndCheckDate reports whether that stored date is
 * still after today. Dates use the yyyy-MM-dd format, so plain string comparison follows calendar
 * order.
 */
package info.belvono.IoTP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ConfigManager {
	
	File userdir;
	
	public ConfigManager(String dir) {
		if (dir == null) {
			userdir = new File(System.getProperty("user.home"));
		} else 
			userdir = new File(dir);
	}
	
	public String getDate(int plusday) {
		LocalDate today = LocalDate.now();
		LocalDate futureDate = today.plusDays(plusday);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		return futureDate.format(formatter);
	}
	
	public void write() {
		try {
			File file = new File(userdir.getAbsolutePath() + File.separator + ".iotp.conf");
			FileWriter fw = new FileWriter(file);
			fw.write(getDate(10));
			fw.close();
		} catch (IOException e) {
			System.out.println(e);
		}
	}
	public boolean readAndCheckDate() {
		try {
			File file = new File(userdir.getAbsolutePath() + File.separator + ".iotp.conf");
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			String today = getDate(0);
			String line = br.readLine();
			System.out.println(line+ " " + today + " " + line.compareTo(today));
			if (br != null) {
				br.close();
			}
			// True only while the stored date is strictly later than today; on the stored day
			// itself compareTo is 0, so false. A missing file throws FileNotFoundException and
			// returns false.
			return (line.compareTo(today) > 0);
		} catch (IOException e) {
			return false;
		}
	}

}
