/*
 * Runs ApiConnection against RouterServer on the loopback address. It covers a full connect,
 * login, query and close; the two kinds of router refusal, which must arrive as ReplyException;
 * and a closed port, which must arrive as ApiConnectException.
 */
package com.quamerex.mikrotek_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import api.ApiConnectException;
import api.ApiConnection;
import api.impl.ReplyException;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.RouterServer;

public class ApiConnectionTest extends AppTest {

    @Test
    public void connectsLogsInExecutesAndCloses() throws Exception {
        ApiConnection con = ApiConnection.connect("127.0.0.1");
        con.login("admin", "admin");
        con.setTimeout(2000);
        // The where clause picks one user and the return list limits the row to two properties, so
        // the row's text ends with just name and email.
        List<Map<String, String>> rows = con.execute("/ip/hotspot/user/print where name=\"u1002\" return name,email");
        assertEquals(1, rows.size());
        assertEquals("7@500RY_8.ptd", rows.get(0).get("email"));
        assertTrue(rows.get(0).toString().endsWith("data={name=u1002, email=7@500RY_8.ptd}"));
        assertTrue(con.isConnected());
        con.close();
        assertFalse(con.isConnected());
    }

    @Test
    public void routerRefusalsArriveAsReplyExceptions() throws Exception {
        try {
            ApiConnection.connect("127.0.0.1").login("admin", "wrong");
            fail();
        } catch (ReplyException e) {
            assertEquals("invalid user name or password (6)", e.getMessage());
        }
        ApiConnection con = ApiConnection.connect("127.0.0.1");
        con.login("admin", "admin");
        try {
            con.execute("/ip/nothing/print");
            fail();
        } catch (ReplyException e) {
            assertEquals("no such command", e.getMessage());
        }
        con.close();
    }

    @Test
    public void noRouterListeningGivesApiConnectException() {
        // With the server stopped nothing listens on the port, so connect itself fails before any
        // login.
        router.stop();
        try {
            ApiConnection.connect("127.0.0.1");
            fail();
        } catch (ApiConnectException e) {
            // expected
        } finally {
            // Restarting in finally keeps the server up for the tests that follow, even when the
            // assertion above fails.
            RouterServer.start();
        }
    }
}
