package com.jalrovik.dto;

/**
 * Exit status (-1 where the console could not be reached) and output of a
 * command run on a reader's SSH console.
 */
public class DTOReaderConsoleSSHResponse {
	private int status;
	/**
	 * The command's output, or the exception text when the status is -1.
	 */
	private String message;

	public DTOReaderConsoleSSHResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
