package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Chat in the map with a second player (PeerClient, test2's Cungthu) in the same zone: a line typed
 * in the chat input is sent and passed on by the server; the other's lines land in the map
 * channel's log and over the speaker, except one with a word of the server's blocked list.
 */
public class ChatTest {

    @Test
    public void chatIsSentAndHeardAndBlockedWordsAreFilteredOut() throws Exception {
        TestGame.enterMap();
        PeerClient peer = new PeerClient();
        peer.enter("test2", "123456");
        TestGame.await("the other player", () -> ActorList.findById(peer.id) != null, 5000);
        assertTrue(DefaultRegistrations.blockedWords.contains("hack"));

        TestGame.press(-7); // "Chat": the input opens in the phone's text box
        TestGame.await("the text box", () -> lib.Display.getDisplay(GameMidlet.instance).getCurrent()
                instanceof javax.microedition.lcdui.TextBox, 3000);
        ((javax.microedition.lcdui.TextBox) lib.Display.getDisplay(GameMidlet.instance).getCurrent()).setString("xin chao");
        TestGame.choose(Labels.confirm);
        TestGame.press(-6); // "Gửi"
        TestGame.await("the line at the other player", () -> peer.chats.contains("Kiemkhach: xin chao"), 5000);
        ChatLog map = ChatTabs.logFor(0);
        TestGame.await("the own line in the log", () -> map.lines.contains("c0xin chao"), 3000);
        assertNotNull(PlayerState.current().speechBubble);
        // the open log shows its newest line
        assertSame(map, ChatTabs.getCurrent().getChannel());
        assertEquals(map.lines.size() - 1, ActorList.chatIndex);

        peer.say("ai mua hack khong");
        peer.say("chao ban");
        TestGame.await("the other's line in the log", () -> map.lines.contains("c0chao ban"), 5000);
        assertFalse(map.lines.toString().contains("hack"));
        assertNotNull(ActorList.findById(peer.id).speechBubble);

        // past the log's 50 lines, the open log still shows its newest line
        for (int i = 0; i < 30; i++) {
            peer.say("dong " + i);
        }
        TestGame.await("the last line in the log", () -> map.lines.contains("c0dong 29"), 5000);
        assertEquals(50, map.lines.size());
        assertEquals(map.lines.size() - 1, ActorList.chatIndex);
        peer.close();
    }
}
