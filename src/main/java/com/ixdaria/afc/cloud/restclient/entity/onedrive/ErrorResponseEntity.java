package com.ixdaria.afc.cloud.restclient.entity.onedrive;

/**
 * The error body of a failed OneDrive request: {"error": {"code": ..., "message": ...}}.
 */
public class ErrorResponseEntity {
	private Error error;

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public static class Error {
		private String code;
		private String message;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}
