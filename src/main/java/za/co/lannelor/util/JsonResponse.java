package za.co.lannelor.util;

import com.google.gson.JsonObject;

/**
 * The outcome of a store API request: whether it succeeded, the JSON object the server answered
 * (empty when there was none) and an error text for the user when it failed.
 */
public class JsonResponse {

	private boolean success;
	private JsonObject jsonObject = new JsonObject();
	private String errorString;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	public JsonObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(final JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(final String errorString) {
		this.errorString = errorString;
	}
}
