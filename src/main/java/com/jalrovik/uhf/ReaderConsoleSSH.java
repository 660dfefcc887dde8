/*
 * Logs in to a reader's SSH console with the user, password and port from Constants, runs one
 * command over an exec channel, and collects its full output and exit status. The session is
 * disconnected in every case. Failures come back as status -1 with the exception text in place of
 * the output.
 */
package com.jalrovik.uhf;

import com.jalrovik.constants.Constants;
import com.jalrovik.dto.DTOReaderConsoleSSHResponse;
import com.jalrovik.log.LoggingHandler;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs commands on the SSH console of an Impinj reader.
 */
public final class ReaderConsoleSSH {

	/**
	 * Applies to connecting the session and the channel only. Reading the output has no time
	 * limit.
	 */
	private static final int TIMEOUT_MILLISECONDS = 10000;

	private static LoggingHandler logger = new LoggingHandler(ReaderConsoleSSH.class);

	private ReaderConsoleSSH() {
	}

	/**
	 * @return the command's exit status and output; status -1 where the console could not be reached
	 */
	public static DTOReaderConsoleSSHResponse executeCommand(String ipAddress, String command) {
		Session session = null;
		try {
			session = new JSch().getSession(Constants.READER_CONSOLE_USERNAME, ipAddress, Constants.READER_CONSOLE_PORT);
			session.setPassword(Constants.READER_CONSOLE_PASSWORD);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(TIMEOUT_MILLISECONDS);
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			// The stream is taken before connecting, so no output is lost.
			InputStream output = channel.getInputStream();
			channel.connect(TIMEOUT_MILLISECONDS);
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			// Blocks until the command's output ends.
			output.transferTo(message);
			// The exit status is only set once the channel has closed, so it is polled every 10
			// ms.
			while (!channel.isClosed()) {
				Thread.sleep(10);
			}
			channel.disconnect();
			logger.debug("Reader " + ipAddress + " console command '" + command + "' returned " + channel.getExitStatus());
			// The output is decoded as UTF-8.
			return new DTOReaderConsoleSSHResponse(channel.getExitStatus(), message.toString(StandardCharsets.UTF_8));
		} catch (InterruptedException ie) {
			// The interrupt flag is set again, so the caller still sees the interruption.
			Thread.currentThread().interrupt();
			return new DTOReaderConsoleSSHResponse(-1, ie.toString());
		} catch (Exception e) {
			logger.error("Reader " + ipAddress + " console command '" + command + "' failed: " + e);
			return new DTOReaderConsoleSSHResponse(-1, e.toString());
		} finally {
			// The session is still null if getSession itself failed.
			if (session != null) {
				session.disconnect();
			}
		}
	}
}
