/*
 * Shared base for the API client: it holds the app name, key, token, user and callback, and turns
 * a map of request parameters into an encrypted multipart POST. callAPI prefixes the endpoint with
 * the API domain, connectAPI adds the common fields and builds the POST, and encryptEntries
 * replaces each string value with ciphertext. The POST then runs on a ResponseThread, whose reply
 * goes to the callback. The fields are read when each request is built, so changing them affects
 * only later requests.
 */
package a;

import com.dorverio.meeti.api.java.MeetiCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.ralmeza.network.POST;
import org.ralmeza.network.parameters.FileBody;
import org.ralmeza.network.parameters.StringBody;

public abstract class MeetiBase {
	/**
	 * The base address can be overridden through the meeti.api system property; PIC_DOMAIN is
	 * derived from it once, at class load.
	 */
	protected static final String API_DOMAIN = System.getProperty("meeti.api", "https://meeti.ex.dorverio.com/api/dev/");

	protected static final String PIC_DOMAIN = API_DOMAIN + "data/pic/";

	private static final String BASE_KEY = "meeti";
	private static final String APP_VALUE = "app";
	private static final String TOKEN_VALUE = "token";
	private static final String TIMESTAMP_VALUE = "timestamp";
	private static final String USER_VALUE = "user";
	private static final String VERSION_VALUE = "version";

	private static final String VALUE_VERSION = "1.0";

	private static final int TIMEOUT = 30000;

	private String appName;
	/**
	 * Package-private, unlike the other credentials, because ResponseThread reads it to decrypt
	 * replies.
	 */
	String apiKey;

	private String apiToken;
	private String apiUser;

	/**
	 * Package-private so ResponseThread can deliver results through it.
	 */
	MeetiCallback callback;

	/**
	 * Using this method to set the current API token.
	 */
	public void setToken(final String token) {
		apiToken = token;
	}

	/**
	 * Using this method to get the current API token.
	 */
	public String getToken() {
		return apiToken;
	}

	/**
	 * Sets the application name.
	 */
	protected void setAppName(final String name) {
		appName = name;
	}

	/**
	 * Sets the API key.
	 */
	protected void setAPIKey(final String key) {
		apiKey = key;
	}

	/**
	 * Sets the MeetiCallback object.
	 */
	protected void setCallback(final MeetiCallback callback) {
		this.callback = callback;
	}

	/**
	 * Sets the API user.
	 */
	protected void setAPIUser(final String user) {
		apiUser = user;
	}

	/**
	 * Returns the API user.
	 */
	protected String getAPIUser() {
		return apiUser;
	}

	/**
	 * Calls APIs.
	 */
	protected boolean callAPI(final int requestID, final String apiURL, final Map postEntries) {
		return connectAPI(requestID, API_DOMAIN + apiURL, postEntries);
	}

	/**
	 * Builds the full URL of Picture URL.
	 * 
	 * @param name
	 *            Name of the picture.
	 */
	public String getAvatarPath(final String name) {
		return Crypto.buildPicUrl(PIC_DOMAIN, appName, name);
	}

	/**
	 * Sends the request to the API server.
	 */
	@SuppressWarnings("unchecked")
	private boolean connectAPI(final int requestID, final String apiURL, Map postEntries) {
		if (apiURL == null) {
			return false;
		}

		if (postEntries == null) {
			postEntries = new HashMap();
		}

		// These overwrite any caller values for app, token, timestamp and version, but a
		// caller-supplied user, as login passes, is kept.
		postEntries.put(APP_VALUE, appName);
		postEntries.put(TOKEN_VALUE, apiToken);
		postEntries.put(TIMESTAMP_VALUE, String.valueOf(System.currentTimeMillis()));
		if (postEntries.get(USER_VALUE) == null) {
			postEntries.put(USER_VALUE, apiUser);
		}
		postEntries.put(VERSION_VALUE, VALUE_VERSION);

		// A null result means encryption threw, and no request is sent.
		postEntries = encryptEntries(postEntries);
		if (postEntries == null) {
			return false;
		}

		final POST post = new POST(apiURL);
		post.setTimeout(TIMEOUT);

		final Set postEntryNames = postEntries.keySet();

		// Only String and File values become parameters; null values are skipped.
		for (final Object name : postEntryNames) {
			final Object body = postEntries.get(name);

			if (body instanceof String) {
				post.addParameter((String) name, new StringBody((String) body));
			} else if (body instanceof File) {
				post.addParameter((String) name, new FileBody((File) body));
			}
		}

		// true means the request was started, not that it succeeded; the outcome arrives later
		// through the callback.
		final ResponseThread responseThread = new ResponseThread(this, post, requestID);
		responseThread.start();
		return true;
	}

	/**
	 * Prepares the post entries for POST method.
	 */
	@SuppressWarnings("unchecked")
	private Map encryptEntries(final Map postEntries) {
		final Map newPostEntries = new HashMap();

		// These fallbacks apply only when a value is absent or null in the map.
		String timestamp = (String) postEntries.get(TIMESTAMP_VALUE);
		if (timestamp == null) {
			timestamp = String.valueOf(System.currentTimeMillis());
		}

		String app = (String) postEntries.get(APP_VALUE);
		if (app == null) {
			app = appName;
		}

		String token = (String) postEntries.get(TOKEN_VALUE);
		if (token == null) {
			token = apiToken;
		}

		String user = (String) postEntries.get(USER_VALUE);
		if (user == null) {
			user = apiUser;
		}

		try {
			final String[] apiEntries = { user, timestamp };

			// User and timestamp are encrypted with apiKey alone, without a salt.
			final String[] apiResult = Crypto.encrypt(apiKey, apiEntries, null, null);

			final Set postEntryNames = postEntries.keySet();

			// One slot per entry plus one for the token; when some values are not strings, the
			// trailing slots stay null and encrypt to empty strings.
			final String[] postEntryArray = new String[postEntryNames.size() + 1];

			int i = 0;

			for (final Object name : postEntryNames) {
				final Object body = postEntries.get(name);

				if (body instanceof String) {
					// Values that are not strings, nulls included, skip encryption and are copied
					// unchanged.
					postEntryArray[i++] = (String) body;
				} else {
					newPostEntries.put(name, body);
				}
			}

			postEntryArray[i] = token;

			// Salted with user and timestamp; if user is null, the unsalted path with the fixed
			// base key is taken instead.
			final String[] finalPostEntryArray = Crypto.encrypt(BASE_KEY, postEntryArray, user, timestamp);

			i = 0;

			// This second pass over the same unmodified key set must visit names in the first
			// pass's order, so that ciphertext index i lines up with its entry.
			for (final Object name : postEntryNames) {
				if (!newPostEntries.containsKey(name)) {
					newPostEntries.put(name, finalPostEntryArray[i++]);
				}
			}

			// the token follows the last string entry
			newPostEntries.put(TOKEN_VALUE, finalPostEntryArray[i]);

			// These overwrite the salted values the loop stored under the user, timestamp and app
			// keys, which connectAPI puts in the map.
			newPostEntries.put(USER_VALUE, apiResult[0]);
			newPostEntries.put(TIMESTAMP_VALUE, apiResult[1]);
			newPostEntries.put(APP_VALUE, Crypto.encrypt(BASE_KEY, new String[] { app }, null, null)[0]);
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}

		return newPostEntries;
	}

	public abstract boolean initial(final int requestID, final String appName, final String apiKey, final String userName, final String tokenID, final MeetiCallback callback);
}
