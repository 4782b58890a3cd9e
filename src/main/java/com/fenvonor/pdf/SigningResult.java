package com.fenvonor.pdf;

/**
 * Outcome of a command line signature: result is negative on error.
 */
public class SigningResult {
	/**
	 * 0 on success, including when the output already existed; -1 on error.
	 */
	public int result;
	public String message;

	public SigningResult(int result, String message) {
		this.result = result;
		this.message = message;
	}
}
