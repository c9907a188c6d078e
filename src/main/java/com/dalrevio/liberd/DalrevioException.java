package com.dalrevio.liberd;

import java.sql.SQLException;

/**
 * Thrown when Dalrevio refuses or fails an operation. It is an SQLException, so methods that
 * declare only SQLException may throw it.
 */
public class DalrevioException extends SQLException {
	private static final long serialVersionUID = 1L;

	public DalrevioException(String message) {
		super(message);
	}

	public DalrevioException(String message, Throwable cause) {
		super(message, cause);
	}
}
