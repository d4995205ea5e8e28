/*
 * Runs shell scripts as separate processes and collects their exit value and output. An instance
 * holds two SH runners, one for the plain shell and one for su. runWaitFor joins the commands into
 * one script, starts the shell with -c, drains stderr on a helper thread while reading stdout, and
 * returns a CommandResult. readStream does the reading for both streams and drops blank lines.
 */
package com.valdaza.app.manager.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs shell commands through a root shell (su) or a plain one (sh).
 * No shell is kept open: every runWaitFor call starts its own process and waits for it, so one
 * instance can be shared between threads.
 */
public class CMDProcessor {

	private static final String TAG = "CMDProcessor";

	public final SH sh;
	public final SH su;

	public CMDProcessor() {
		sh = new SH("sh");
		// Only the command name is stored. The shell binary is looked up when each command runs,
		// and a missing su shows up then as a failed result.
		su = new SH("su");
	}

	/**
	 * @return true if a root shell answers as uid 0
	 */
	public boolean canSU() {
		final CommandResult result = su.runWaitFor("id");
		// The null check is needed because readStream returns null when the command prints
		// nothing.
		return result.success() && result.stdout != null && result.stdout.contains("uid=0");
	}

	public static class SH {

		private final String shell;

		public SH(final String shell) {
			this.shell = shell;
		}

		/**
		 * Runs the string through the shell (pipes, globs and redirections work) and waits for it.
		 */
		public CommandResult runWaitFor(final String cmd) {
			return runWaitFor(new String[] { cmd });
		}

		/**
		 * Runs the commands one after another in one shell session and waits for it. The exit value
		 * is the shell's, i.e. that of the last command.
		 */
		public CommandResult runWaitFor(final String[] cmds) {
			final StringBuilder script = new StringBuilder();
			for (final String cmd : cmds) {
				// Each command ends with a newline so the shell runs them one after another. A
				// failing command does not stop the ones after it.
				script.append(cmd).append('\n');
			}
			Process process = null;
			try {
				// The script is passed with -c and stdin is closed at once, so a command that reads
				// stdin gets EOF instead of the rest of the script.
				process = Runtime.getRuntime().exec(new String[] { shell, "-c", script.toString() });
				process.getOutputStream().close();
				final StreamReader stderr = new StreamReader(process.getErrorStream());
				// stderr is read on its own thread while stdout is read here. Neither pipe can
				// fill up and stall the process while the other is being read.
				stderr.start();
				final String stdout = readStream(process.getInputStream());
				final int exitValue = process.waitFor();
				// The join makes sure stderr.result is complete and visible before it is used.
				stderr.join();
				return new CommandResult(exitValue, stdout, stderr.result);
			} catch (IOException e) {
				Log.e(TAG, "Failed to run " + shell + ": " + e.getMessage());
				// If the shell cannot be started, the result is exit value -1 with no stdout.
				return new CommandResult(-1, null, e.getMessage());
			} catch (InterruptedException e) {
				Log.e(TAG, shell + " was interrupted");
				// process is never null here, because only waitFor and join can throw
				// InterruptedException, and both run after exec has succeeded.
				process.destroy();
				// The interrupt flag is set again so that callers further up can still see it.
				Thread.currentThread().interrupt();
				return new CommandResult(-1, null, "interrupted");
			}
		}
	}

	public static class CommandResult {
		public final int exit_value;
		/** null when there was no output; no blank lines and no trailing newline */
		public final String stdout;
		public final String stderr;

		public CommandResult(final int exit_value, final String stdout, final String stderr) {
			this.exit_value = exit_value;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public boolean success() {
			// Any nonzero value fails, including the -1 given for exec errors and interrupts.
			return exit_value == 0;
		}
	}

	/**
	 * Reads the stream to its end; returns the non-blank lines joined with '\n', or null if there
	 * were none.
	 */
	private static String readStream(final InputStream in) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		final StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) continue;
				if (sb.length() > 0) sb.append('\n');
				sb.append(line);
			}
		} finally {
			reader.close();
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static class StreamReader extends Thread {
		private final InputStream in;
		/**
		 * This is written on the reader thread and read only after join.
		 */
		String result;

		StreamReader(final InputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			try {
				result = readStream(in);
			} catch (IOException e) {
				// If reading fails, the exception's message takes the place of the stderr text.
				result = e.getMessage();
			}
		}
	}
}
