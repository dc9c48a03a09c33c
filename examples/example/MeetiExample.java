package example;

import com.dorverio.meeti.api.java.MeetiAPI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs in to a Meeti API server, then stores and reads the user's profile, printing each answer.
 *
 * Run: java -Dmeeti.api=http://127.0.0.1:PORT/ -cp target/classes:target/test-classes example.MeetiExample APP KEY USER PASSWORD [PROFILE]
 */
public final class MeetiExample {
	public static void main(final String[] args) throws InterruptedException {
		if (args.length < 4) {
			System.err.println("Usage: MeetiExample APP KEY USER PASSWORD [PROFILE]");
			System.exit(2);
		}
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		final MeetiAPI api = new MeetiAPI();

		api.initial(1, args[0], args[1], args[2], args[3], (requestID, text) -> answers.add(requestID + ": " + text));
		final String login = next(answers);
		final Matcher token = Pattern.compile("\"token\":\"([^\"]*)\"").matcher(login);
		if (!token.find()) {
			System.exit(1);
		}
		api.setToken(token.group(1));

		api.setProfile(2, args.length > 4 ? args[4] : "Hello from " + args[2]);
		next(answers);
		api.getProfiles(3, args[2]);
		next(answers);
	}

	private static String next(final BlockingQueue<String> answers) throws InterruptedException {
		final String answer = answers.poll(40, TimeUnit.SECONDS);
		if (answer == null) {
			throw new IllegalStateException("No answer from the server.");
		}
		System.out.println(answer);
		return answer;
	}
}
