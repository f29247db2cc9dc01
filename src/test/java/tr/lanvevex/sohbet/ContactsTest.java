/*
 * Checks the contacts list of MainActivity against the chat server: how accepted, sent and
 * received contacts are drawn, adding a contact through the dialog, and answering requests.
 * Accounts are made with Harness.account and linked through Harness.as. That helper calls the
 * server as another account and then restores the saved session, so only the account passed to
 * Session.save is logged in when the activity launches.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends Harness {
    /**
     * Reads the server-assigned username from the user object of a register response.
     */
    static String username(JSONObject who) throws Exception { return who.getJSONObject("user").getString("username"); }

    @Test public void listShowsAcceptedSentAndReceivedCards() throws Exception {
        JSONObject me = account("Deniz"), friend = account("Ali"), asked = account("Burak"), asking = account("Cem");
        befriend(me, friend);
        as(friend, "POST", "/api/messages", Api.json("toId", id(me), "clientId", "c1", "text", "selam"));
        // Two unread messages from friend make the badge "• 2" on that card.
        as(friend, "POST", "/api/messages", Api.json("toId", id(me), "clientId", "c2", "text", "nasılsın"));
        // Me asks asked, so that card waits for approval; asking asks me, so that card gets accept
        // and reject buttons.
        as(me, "POST", "/api/contacts/request", Api.json("username", username(asked)));
        as(asking, "POST", "/api/contacts/request", Api.json("username", username(me)));
        Session.save(context, me);
        String screen = screen(launch().get());
        assertTrue(screen.contains("Ali  • 2\n@" + username(friend) + " · Sohbeti aç"));
        assertTrue(screen.contains("Burak\n@" + username(asked) + " · Onay bekleniyor\n"));
        assertTrue(screen.contains("Cem\n@" + username(asking) + " · Sana kişi isteği gönderdi\nKabul et\nReddet"));
        // The empty-list text appears only when there are no contacts at all.
        assertFalse(screen.contains("İlk sohbetin burada başlayacak"));
    }

    @Test public void addContactSendsRequestAndUnknownNameGivesToast() throws Exception {
        JSONObject me = account("Ece"), other = account("Fatma");
        Session.save(context, me);
        MainActivity activity = launch().get();
        assertTrue(screen(activity).contains("İlk sohbetin burada başlayacak"));

        click(activity, "+ Kişi ekle");
        // The dialog's input is found by its hint prefix inside the dialog's own window, not the
        // activity's.
        view(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Tam kullanıcı adı").setText(username(other));
        press(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Onay isteği gönderildi.", ShadowToast.getTextOfLatestToast());
        // After a sent request, the new contact shows at once with the waiting status.
        assertTrue(screen(activity).contains("Fatma\n@" + username(other) + " · Onay bekleniyor"));

        click(activity, "+ Kişi ekle");
        view(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Tam kullanıcı adı").setText("yok_boyle_biri");
        press(activity, AlertDialog.BUTTON_POSITIVE);
        // An unknown username gives a toast instead of a card.
        assertEquals("Bu kullanıcı adı bulunamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void acceptAndRejectAnswerRequests() throws Exception {
        JSONObject me = account("Gül"), first = account("Hakan"), second = account("Irmak");
        as(first, "POST", "/api/contacts/request", Api.json("username", username(me)));
        as(second, "POST", "/api/contacts/request", Api.json("username", username(me)));
        Session.save(context, me);
        MainActivity activity = launch().get();
        // view() takes the first matching button in view order; the check below shows it was on
        // Hakan's card.
        click(activity, "Kabul et");
        assertTrue(screen(activity).contains("Hakan\n@" + username(first) + " · Sohbeti aç"));
        click(activity, "Reddet");
        assertFalse(screen(activity).contains("Irmak"));
        // On the server, the accepted request is "accepted" for the requester, and the rejected
        // requester has no contacts left.
        assertEquals("accepted", ((JSONArray) as(first, "GET", "/api/contacts", null)).getJSONObject(0).getString("status"));
        assertEquals(0, ((JSONArray) as(second, "GET", "/api/contacts", null)).length());
    }
}
