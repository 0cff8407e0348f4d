package top.drararen.blackboxa.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import top.drararen.stubs.StubServer;

public class LeaderboardClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadsTheStandInSellers() throws Exception {
        server = StubServer.start(null);
        server.pointAppHere();

        LeaderboardSnapshot snapshot = new LeaderboardClient().load();

        assertEquals(LeaderboardSnapshot.State.READY, snapshot.getState());
        assertEquals(6, snapshot.getRows().size());
        LeaderboardSnapshot.Row first = snapshot.getRows().get(0);
        assertEquals(1, first.getRank());
        assertEquals("Northwind Keys", first.getDisplayName());
        assertTrue(first.isGlobal());
        assertEquals("BD", first.getCountries().get(1).getCode());
        assertEquals("https://t.me/northwind_keys", first.getTelegramUrl());
        assertEquals(server.origin() + "/aimai/v2/api/media/avatar-3f2a9c1e-7b4d-4e8a-9c61-2d5f8e0b7a14.png",
                first.getAvatarUrl());
    }

    @Test
    public void followsCursorsToTheLastPage() throws Exception {
        JSONArray sellers = new JSONArray();
        for (int index = 0; index < 30; index++) {
            sellers.put(new JSONObject()
                    .put("displayName", "Seller " + index)
                    .put("countries", new JSONArray())
                    .put("keysSold", index)
                    .put("grossSalesCents", index * 100));
        }
        writeSellers(sellers);
        server = StubServer.start(folder.getRoot());
        server.pointAppHere();

        LeaderboardSnapshot snapshot = new LeaderboardClient().load();

        assertEquals(30, snapshot.getRows().size());
        assertEquals("Seller 29", snapshot.getRows().get(0).getDisplayName());
        assertEquals("Seller 0", snapshot.getRows().get(29).getDisplayName());
        assertEquals(30, snapshot.getRows().get(29).getRank());
    }

    @Test
    public void emptyWithoutSellersAndFailsWhenStopped() throws Exception {
        writeSellers(new JSONArray());
        server = StubServer.start(folder.getRoot());
        server.pointAppHere();
        LeaderboardClient client = new LeaderboardClient();

        assertEquals(LeaderboardSnapshot.State.EMPTY, client.load().getState());

        server.stop();
        server = null;
        try {
            client.load();
            fail("Load succeeded without a server");
        } catch (IOException expected) {
        }
    }

    private void writeSellers(JSONArray sellers) throws IOException {
        Files.write(new File(folder.getRoot(), "sellers.json").toPath(),
                sellers.toString().getBytes(StandardCharsets.UTF_8));
    }
}
