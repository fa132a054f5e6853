package com.telrevia.heliokb.util;

import java.io.File;
import java.io.IOException;

/**
 * Runs a command and writes what it prints on standard output to a file, as "cmd > file" would.
 */
public class CommandFileRedirect {

	/** The command is split on whitespace, without a shell. */
	public static void echoCommandToFile(String cmd, String outFile) throws IOException, InterruptedException {
		echoCommandToFile(cmd.trim().split("\\s+"), outFile);
	}

	public static void echoCommandToFile(String[] cmd, String outFile) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectOutput(new File(outFile));
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		pb.start().waitFor();
	}
}
