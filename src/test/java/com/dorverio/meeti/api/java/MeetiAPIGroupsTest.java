package com.dorverio.meeti.api.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ralmeza.network.GET;

public class MeetiAPIGroupsTest extends StandInServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void groupsAreSetJoinedLeftAndRead() throws Exception {
        final Client gina = signIn("gina");
        final Client hugo = signIn("hugo");
        final Client ivy = signIn("ivy");

        assertContains("\"groupdata\":\"chess club\",\"members\":[\"gina\"],\"admins\":[\"gina\"]", gina.answer(gina.api.setGroup(2, "g1", "chess club")));
        assertContains("\"members\":[\"gina\",\"hugo\"]", gina.answer(gina.api.addGroupMembers(3, "g1", "hugo")));
        assertContains("\"admins\":[\"gina\",\"hugo\"]", gina.answer(gina.api.setGroupAdmin(4, "g1", "hugo")));
        assertContains("\"members\":[\"gina\",\"hugo\",\"ivy\"]", ivy.answer(ivy.api.setGroupJoin(5, "g1")));
        assertContains("\"members\":[\"gina\",\"hugo\"]", ivy.answer(ivy.api.setGroupLeave(6, "g1")));
        assertContains("\"groupid\":\"g1\"", hugo.answer(hugo.api.getGroups(7)));
        assertContains("\"groupid\":\"g1\"", ivy.answer(ivy.api.getGroups(8, "g1")));
    }

    @Test
    public void messagesAreReadSinceATime() throws Exception {
        final Client mia = signIn("mia");
        mia.answer(mia.api.setGroup(2, "g2", "news"));
        final String sent = mia.answer(mia.api.setMessage(3, "g2", "hello all"));
        final String time = sent.replaceAll(".*\"time\":(\\d+).*", "$1");

        assertContains("\"user\":\"mia\",\"time\":" + time + ",\"message\":\"hello all\"", mia.answer(mia.api.getMessage(4, "g2")));
        assertContains("\"messages\":[]", mia.answer(mia.api.getMessage(5, "g2", time)));
    }

    @Test
    public void todoListIsReadByListIdOrByOwnerAndTime() throws Exception {
        final Client tom = signIn("tom");
        tom.answer(tom.api.setTodoList(2, "l1", "100", "buy milk"));
        tom.answer(tom.api.setTodoList(3, "l2", "200", "call home"));

        final String byList = tom.answer(tom.api.getTodoListByListID(4, "l1"));
        assertTrue(byList, byList.contains("buy milk") && !byList.contains("call home"));
        final String byOwner = tom.answer(tom.api.getTodoListByOwnerID(5, "tom", "150"));
        assertTrue(byOwner, byOwner.contains("call home") && !byOwner.contains("buy milk"));
    }

    @Test
    public void avatarIsUploadedAndServedAtItsPath() throws Exception {
        final Client ava = signIn("ava");
        final byte[] picture = { (byte) 0xFF, (byte) 0xD8, 0, '\r', '\n', '-', '-', (byte) 0x80, '\n' };
        final File file = folder.newFile("me.jpg");
        Files.write(file.toPath(), picture);
        ava.answer(ava.api.setAvatar(2, file));

        final GET get = new GET(ava.api.getAvatarPath("ava"));
        get.open();
        assertArrayEquals(picture, (byte[]) get.getResult());
    }

    @Test
    public void callsWithoutIdsAreRefused() {
        final MeetiAPI api = new MeetiAPI();

        assertFalse(api.addGroupMembers(1, "g"));
        assertFalse(api.setGroupAdmin(2, "g"));
        assertFalse(api.getTodoListByListID(3));
    }
}
