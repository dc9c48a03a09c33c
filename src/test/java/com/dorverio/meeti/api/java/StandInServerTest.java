package com.dorverio.meeti.api.java;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.MeetiStubServer;

/**
 * Base of the tests through MeetiAPI: starts the stand-in server once, on a free port, and points the
 * client at it before MeetiBase reads the setting.
 */
public abstract class StandInServerTest {
    static final String APP = "testapp";
    static final String KEY = "test-api-key";
    static final String NOTICE = "Maintenance on Sunday";

    static {
        try {
            final int port = MeetiStubServer.start(0, Collections.singletonMap(APP, KEY), Collections.singletonList(NOTICE)).getAddress().getPort();
            System.setProperty("meeti.api", "http://127.0.0.1:" + port + "/");
        } catch (final Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A MeetiAPI with the answers that reached its callback. */
    static final class Client implements MeetiCallback {
        final MeetiAPI api = new MeetiAPI();
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

        @Override
        public void meetiResult(final int requestID, final String resultString) {
            answers.add(String.valueOf(resultString));
        }

        /** Waits for the next answer: the call must have been sent. */
        String answer(final boolean sent) throws InterruptedException {
            assertTrue("the call was refused", sent);
            final String answer = answers.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    /** Signs the user in and sets the token from the answer. */
    static Client signIn(final String user) throws InterruptedException {
        final Client client = new Client();
        client.api.setToken(token(client.answer(client.api.initial(1, APP, KEY, user, "pw-" + user, client))));
        return client;
    }

    static String token(final String answer) {
        final Matcher matcher = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(answer);
        if (!matcher.find()) {
            fail("no token in " + answer);
        }
        return matcher.group(1);
    }

    static void assertContains(final String expected, final String answer) {
        assertTrue(answer, answer.contains(expected));
    }
}
