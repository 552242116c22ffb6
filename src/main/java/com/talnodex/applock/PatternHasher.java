/*
 * Turns a drawn pattern into a fixed hex key, so a pattern can be stored and compared as text.
 */
package com.talnodex.applock;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternHasher {

	// SHA-1 of the cells in order, one byte each (row * 3 + column), as hex
	public static String hash(List<LockPatternView.Cell> pattern) {
		byte[] bytes = new byte[pattern.size()];
		for (int i = 0; i < bytes.length; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			// Cells (0,0), (0,1), (0,2), (1,2) give the bytes 0, 1, 2, 5; order counts, so the
			// same cells drawn in reverse hash differently.
			bytes[i] = (byte) (cell.row * 3 + cell.column);
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
