package com.dorverio.meeti.api.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeetiAPITest extends StandInServerTest {
    @Test
    public void signInGivesATokenThatIsAuthorized() throws Exception {
        final Client client = new Client();
        final String token = token(client.answer(client.api.initial(1, APP, KEY, "ann", "secret", client)));
        client.api.setToken(token);

        assertEquals(token, client.api.getToken());
        assertContains("\"authorized\":true", client.answer(client.api.authorizeCheck(2)));
    }

    @Test
    public void serverTimeIsTheServersClock() throws Exception {
        final Client client = signIn("tim");
        final long before = System.currentTimeMillis();
        final String answer = client.answer(client.api.getServertime(2));
        final long time = Long.parseLong(answer.replaceAll("\\D", ""));

        assertTrue(answer, time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void friendsAreAddedAndReadWithProfiles() throws Exception {
        final Client bob = signIn("bob");
        bob.answer(bob.api.setProfile(2, "bob's profile"));
        final Client fay = signIn("fay");

        assertContains("\"friends\":[\"bob\"]", fay.answer(fay.api.addFriends(3, "bob")));
        assertContains("\"friends\":[\"bob\"]", fay.answer(fay.api.getFriends(4, false)));
        assertContains("\"profile\":\"bob's profile\"", fay.answer(fay.api.getFriends(5, true)));
    }

    @Test
    public void profilesAreSetAndFoundByIdOrKeyword() throws Exception {
        final Client carol = signIn("carol");
        carol.answer(carol.api.setProfile(2, "likes chess"));

        assertContains("{\"user\":\"carol\",\"profile\":\"likes chess\"", carol.answer(carol.api.getProfiles(3, "carol")));
        assertContains("{\"user\":\"carol\",\"profile\":\"likes chess\"", carol.answer(carol.api.searchProfiles(4, new String[] { "golf", "chess" })));
    }

    @Test
    public void systemNotificationsAreRead() throws Exception {
        final Client client = signIn("nina");

        assertContains("\"notifications\":[\"" + NOTICE + "\"]", client.answer(client.api.getSystemNotification(2)));
    }

    @Test
    public void facebookDataShowsInTheProfile() throws Exception {
        final Client client = signIn("fred");
        client.answer(client.api.setFBData(2, "{\"name\":\"Fred\"}", "fb-42"));

        assertContains("\"fbid\":\"fb-42\",\"fbdata\":\"{\\\"name\\\":\\\"Fred\\\"}\"", client.answer(client.api.getProfiles(3, "fred")));
    }

    @Test
    public void deviceTokenIsStored() throws Exception {
        final Client client = signIn("dave");

        assertContains("\"devicetoken\":\"device-123\",\"device\":\"android\"", client.answer(client.api.setDeviceToken(2, "device-123", "android")));
    }

    @Test
    public void followsAreSetAndRead() throws Exception {
        final Client client = signIn("finn");
        client.answer(client.api.setFollow(2, "ann,bob", "true"));

        assertContains("\"follows\":[\"ann\",\"bob\"]", client.answer(client.api.getFollows(3, "finn")));
    }

    @Test
    public void initialRefusesMissingArguments() {
        final Client client = new Client();

        assertFalse(client.api.initial(1, null, KEY, "u", "p", client));
        assertFalse(client.api.initial(1, APP, null, "u", "p", client));
        assertFalse(client.api.initial(1, APP, KEY, "u", "p", null));
        assertFalse(client.api.initial(1, APP, KEY, "u", null, client));
    }

    @Test
    public void callsWithoutIdsOrWordsAreRefused() {
        final MeetiAPI api = new MeetiAPI();

        assertFalse(api.addFriends(1));
        assertFalse(api.getProfiles(2));
        assertFalse(api.searchProfiles(3, new String[0]));
        assertFalse(api.searchProfiles(4, null));
    }

    @Test
    public void unknownAppsPlainAnswerReachesTheCallbackAsItCame() throws Exception {
        final Client client = new Client();

        assertEquals("{\"error\":\"unknown app\"}", client.answer(client.api.initial(1, "no-such-app", KEY, "ann", "secret", client)));
    }
}
