import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program as its users do, in a working folder of its own, against the Patreon API
 * stand-in started as the README says
 */
class UpdateGitHubDatabaseJSONTest {

    private static final String TOKEN = "test-token";
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static Process standIn;
    private static int port;

    @TempDir
    Path work;

    @BeforeAll
    static void startStandIn() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder(JAVA, "stubs/PatreonApiStandIn.java", "stubs/pledges.tsv", String.valueOf(port));
        builder.environment().put("PATREON_TOKEN", TOKEN);
        standIn = builder.redirectErrorStream(true).start();
        // the stand-in prints one line once it listens
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue(line != null && line.contains("listening"), "stand-in did not start: " + line);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /** Writes <code>database</code> (if not null) to database.json, runs the program and returns the file it wrote */
    private JsonArray run(String token, String database) throws Exception {
        if (database != null) Files.writeString(work.resolve("database.json"), database);
        ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Dpatreon.rest.uri=http://localhost:" + port, "UpdateGitHubDatabaseJSON");
        builder.environment().put("PATREON_TOKEN", token);
        assertEquals(0, builder.directory(work.toFile()).inheritIO().start().waitFor());
        return JsonParser.parseString(Files.readString(work.resolve("database.json"))).getAsJsonArray();
    }

    private static Map<Integer, JsonObject> byId(JsonArray entries) {
        Map<Integer, JsonObject> map = new HashMap<>();
        for (JsonElement entry : entries) map.put(entry.getAsJsonObject().get("id").getAsInt(), entry.getAsJsonObject());
        return map;
    }

    @Test
    void writesOneEntryPerPledgeOfEveryPage() throws Exception {
        Map<Integer, JsonObject> entries = byId(run(TOKEN, null));

        List<String> pledges = Files.readAllLines(Path.of("stubs/pledges.tsv")).stream().filter(l -> !l.startsWith("#")).toList();
        assertTrue(pledges.size() > 25);
        assertEquals(pledges.size(), entries.size());
        for (String pledge : pledges) {
            String[] f = pledge.split("\t", -1);
            int tier = f[1].equals("none") ? 0 : Integer.parseInt(f[1]);
            String uuid = f[2].length() >= 36 ? f[2].substring(0, 36) : "";
            assertEquals(JsonParser.parseString("{\"id\":" + f[0] + ",\"uuid\":\"" + uuid + "\",\"currentTier\":" + tier
                    + ",\"pastTiers\":[" + tier + "],\"groups\":[]}"), entries.get(Integer.parseInt(f[0])));
        }
    }

    @Test
    void mergesPledgesIntoStoredEntries() throws Exception {
        JsonArray written = run(TOKEN, """
                [
                  {"id": 1001, "uuid": "", "currentTier": 616325, "pastTiers": [616325], "groups": ["builder"]},
                  "not an object",
                  {"id": 1006, "uuid": "11111111-1111-1111-1111-111111111111", "currentTier": 2429462, "pastTiers": [], "groups": []},
                  {"id": 42, "uuid": "gone", "currentTier": 616327, "pastTiers": [616327], "groups": ["staff"]}
                ]""");

        // the string is dropped, the stored entries come first, then one for each pledge not stored yet
        assertEquals(3 + 25, written.size());
        assertEquals(1001, written.get(0).getAsJsonObject().get("id").getAsInt());
        Map<Integer, JsonObject> entries = byId(written);
        // level falls (Patreon has 2429462): the tier stays; the empty uuid is filled; groups stay
        assertEquals(JsonParser.parseString("{\"id\":1001,\"uuid\":\"123e4567-e89b-12d3-a456-426614174000\",\"currentTier\":616325,"
                + "\"pastTiers\":[616325],\"groups\":[\"builder\"]}"), entries.get(1001));
        // level rises (Patreon has 616325): the old tier becomes a past tier; the stored uuid is kept
        assertEquals(JsonParser.parseString("{\"id\":1006,\"uuid\":\"11111111-1111-1111-1111-111111111111\",\"currentTier\":616325,"
                + "\"pastTiers\":[2429462],\"groups\":[]}"), entries.get(1006));
        // no longer listed by Patreon: stays as it was
        assertEquals(JsonParser.parseString("{\"id\":42,\"uuid\":\"gone\",\"currentTier\":616327,\"pastTiers\":[616327],"
                + "\"groups\":[\"staff\"]}"), entries.get(42));
    }

    @Test
    void writesStoredEntriesBackWhenPatreonRefusesTheToken() throws Exception {
        String stored = "[{\"id\": 1001, \"uuid\": \"\", \"currentTier\": 616325, \"pastTiers\": [616325], \"groups\": [\"a\"]}]";
        assertEquals(JsonParser.parseString(stored), run("wrong-token", stored));
    }
}
