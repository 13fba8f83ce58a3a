/*
 * Re-indents source text by counting braces, two spaces per block level. Each line is trimmed, and
 * its // comment is stripped only to decide the brace checks.
 */
package info.belvono.IoTP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class IndentProgram {
	// String indent(String input)
	// 大事な関数は indent
	// 入力 input からインデントした文字列を生成して出力する
	public static String indent(String input) throws IOException {
		BufferedReader br = new BufferedReader(new StringReader(input));
		ArrayList<String> lines = new ArrayList<String>();
		ArrayList<Integer> idt = new ArrayList<Integer>();
		ArrayList<String> out = new ArrayList<String>();
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim(); // 先頭とおわりの空白を削除
			lines.add(line);
		}
		br.close();
		int indentLevel = 0;
		boolean tobeaddindent = false;
		// A line ending in { raises the level from the next line on, while a line starting with }
		// lowers its own level. For "if(a){", "x=1;", "}" the levels are 0, 2, 0, and "} else {"
		// drops itself and raises the line after it.
		for (String lorig : lines) {
			String l = removeComment(lorig); // コメント(// 以下)を削除する
			l = l.trim(); // 先頭とおわりの空白を削除
			if (tobeaddindent) { // 前のループで "{" が行末で、インデントを変更する場合
				indentLevel += 2;
				tobeaddindent = false; // 次の行にインデント処理が行われないようにフラグを倒す
			}
			if (l.startsWith("}")) { // "}"で始まっていたら(すなわちブロックの終わり)
				indentLevel -= 2; // インデントをひとつ戻す
			}
			if (l.endsWith("{")) { // "{"で終わっていたら(すなわちブロックの開始)
				tobeaddindent = true; // 次の行からインデントを増やすフラグを立てる
			}
			idt.add(indentLevel);
		}
		// The output lines are the trimmed originals with their comments kept, each followed by a
		// newline; empty input gives an empty string.
		for (int i = 0; i < lines.size(); i++) {
			out.add(printIndent(idt.get(i)) + lines.get(i));
		}
		StringBuffer strb = new StringBuffer();
		for (String l : out)
			strb.append(l + "\n");
		return strb.toString();
	}

	// printIndent(int indentLevel)
	// インデントの数だけ空白を出力する
	private static String printIndent(int indentLevel) {
		StringBuffer sb = new StringBuffer();
		// A negative level from an unmatched } runs this loop zero times, so that line gets no
		// indent.
		for (int i = 0; i < indentLevel; i++)
			sb.append(" ");
		return sb.toString();
	}

	// removeComment(String input)
	// コメントアウトした部分を削除して出力する。
	public static String removeComment(String input) {
		// "//"でコメントアウトしている部分ならそこまでの文字列を出力
		int index = input.indexOf("//"); // String.indexOf 指定した文字が出現する最初の位置を返す
		if (index != -1)
			return input.substring(0, index); // "//"までの文字列を返す

		// コメントアウトなければそのまま出力
		return input;

	}

}
