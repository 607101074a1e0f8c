import com.github.jasminb.jsonapi.JSONAPIDocument;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.patreon.PatreonAPI;
import com.patreon.resources.Campaign;
import com.patreon.resources.Pledge;
import com.patreon.resources.User;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UpdateGitHubDatabaseJSON {

    public static void main(String[] args) {

        // fetch the list of current pledges
        List<ExpandedEntry> pledges = getPledges();

        // get the database entries as they are set in GitHub
        List<ExpandedEntry> databaseEntries = getData();

        // update those entries with our list of pledges
        List<ExpandedEntry> updated = update(pledges, databaseEntries);

        // transform to JSON
        JsonArray jsonOutput = writeJson(updated);

        try {
            // write JSON out to file
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // This truncates the file that getData read, so all reading must finish before this
            // point.
            FileWriter fileWriter = new FileWriter("database.json");

            gson.toJson(jsonOutput, fileWriter);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches all <code>Pledge</code>s of this campaign together with their patrons' IDs,
     * reward tiers, UUIDs and e-mail addresses
     * @return Returns a list of <code>ExpandedEntry</code> objects that represent the pledges fetched from Patreon
     */
    private static List<ExpandedEntry> getPledges() {
        // create empty list of pledge entries
        List<ExpandedEntry> pledgeEntries = new ArrayList<>();

        try {

            // create Patreon API client
            PatreonAPI apiClient = new PatreonAPI(System.getenv("PATREON_TOKEN"));

            // fetch our campaign with ID
            Campaign campaign = apiClient.fetchCampaigns().get().get(0);
            // Only the first campaign returned for this token is used.
            String id = campaign.getId();

            // iterate over all pages of page size 25
            String cursor = null;
            // An IOException on any page ends the loop and returns the pledges collected so far.
            // Because update never removes entries, a partial list only delays changes.
            do {
                JSONAPIDocument<List<Pledge>> pledges = apiClient.fetchPageOfPledges(id, 25, cursor);
                cursor = apiClient.getNextCursorFromDocument(pledges);

                // for each pledge, retrieve its patron's data
                // and collect everything that is needed
                // into an expanded entry
                for (Pledge pledge : pledges.get()) {
                    User patron = pledge.getPatron();
                    // Patron and reward IDs must fit in an int. Otherwise parseInt throws, and
                    // that exception is not caught here.
                    int patreonId = Integer.parseInt(patron.getId());
                    // A pledge without a reward, or with an empty reward ID, gets tier 0, which
                    // getLevelForTier maps to level 0.
                    int currentTier = (pledge.getReward() != null && !pledge.getReward().getId().isEmpty()) ? Integer.parseInt(pledge.getReward().getId()) : 0;
                    String uuid = "";
                    // A hyphenated UUID string is 36 characters long, so only the start of the
                    // about text is taken. Shorter texts leave the UUID empty.
                    if (patron.getAbout() != null && patron.getAbout().length() >= 36) uuid = patron.getAbout().substring(0, 36);
                    String email = patron.getEmail();
                    // A new entry lists its current tier among its past tiers. The e-mail is
                    // carried along but writeJson never writes it.
                    ExpandedEntry entry = new ExpandedEntry(patreonId, uuid, currentTier, new HashSet<>(List.of(currentTier)), new HashSet<>(), email);

                    // add entry to list of pledge entries
                    pledgeEntries.add(entry);
                }

                // once the data from all pledges is collected, return list
            } while (cursor != null);
        } catch (IOException ignored) {

        }

        return pledgeEntries;
    }

    /**
     * Retrieves all data inside of our <code>database.json</code> file
     * and returns a <code>List</code> of <code>ExpandedEntry</code>s that each represent a <code>JsonObject</code> in the <code>JsonArray</code>
     * that the database consists of
     * @return Returns a list of <code>ExpandedEntry</code> objects that represent the current GitHub database
     */
    private static List<ExpandedEntry> getData() {
        // create empty list of database entries
        List<ExpandedEntry> databaseEntries = new ArrayList<>();

        // create JSON Parser
        JsonParser parser = new JsonParser();

        // A missing file yields an empty list, so every patron is written as a new entry.
        try {

            // create new FileReader for database.json and parse file contents using parser
            FileReader fileReader = new FileReader("database.json");
            JsonElement file = parser.parse(fileReader);
            JsonArray array = file.getAsJsonArray();

            // iterate over all array elements and map them to ExpandedEntries
            for (JsonElement element : array) {
                // Elements that are not objects are skipped and so are dropped when the file is
                // rewritten.
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    // Every object must have id, uuid, currentTier, pastTiers and groups. A
                    // missing array makes the convert methods fail on null.
                    int patreonId = object.get("id").getAsInt();
                    String uuid = object.get("uuid").getAsString();
                    int currentTier = object.get("currentTier").getAsInt();
                    List<Integer> pastTiers = convertPastTiers(object.getAsJsonArray("pastTiers"));
                    List<String> groups = convertGroups(object.getAsJsonArray("groups"));

                    // The database stores no e-mail, so stored entries get an empty one.
                    ExpandedEntry entry = new ExpandedEntry(patreonId, uuid, currentTier, new HashSet<>(pastTiers), new HashSet<>(groups), "");
                    databaseEntries.add(entry);
                }
            }

            // close file reader
            fileReader.close();

        } catch (IOException ignored) {

        }

        return databaseEntries;
    }

    /**
     * Converts a <code>JsonArray</code> of <code>JsonElement</code>s to a <code>List</code> of <code>Integer</code>s
     * @param pastTiersJson JSON that contains a list of tier IDs
     * @return <code>List</code> of tier IDs
     */
    private static List<Integer> convertPastTiers(JsonArray pastTiersJson) {
        List<Integer> pastTiers = new ArrayList<>();
        pastTiersJson.forEach(e -> pastTiers.add(e.getAsInt()));
        return pastTiers;
    }

    /**
     * Converts a <code>JsonArray</code> of <code>JsonElement</code>s to a <code>List</code> of <code>String</code>s
     * @param groupsJson JSON that contains a list of groups
     * @return <code>List</code> of groups
     */
    private static List<String> convertGroups(JsonArray groupsJson) {
        List<String> groups = new ArrayList<>();
        groupsJson.forEach(e -> groups.add(e.getAsString()));
        return groups;
    }

    /**
     * Updates the <code>ExpandedEntry</code>s that represent the GitHub database with the
     * <code>ExpandedEntry</code> instances fetched from Patreon
     * @param newEntries List of new <code>ExpandedEntry</code> instances that were fetched from Patreon
     * @param currentEntries List of current <code>ExpandedEntry</code> instances that represent our GitHub database
     * @return Returns updated list in which all <code>ExpandedEntry</code> instances have been altered accordingly
     */
    private static List<ExpandedEntry> update(List<ExpandedEntry> newEntries, List<ExpandedEntry> currentEntries) {

        // The copy keeps the caller's list the same length, but the entries are shared, so the
        // setters below also change the objects in currentEntries.
        List<ExpandedEntry> updatedEntries = new ArrayList<>(currentEntries);

        // iterate over all entries fetched from Patreon
        for (ExpandedEntry newEntry : newEntries) {
            boolean foundMatchingEntry = false;

            // iterate over all entries found in our database JSON
            for (ExpandedEntry currentEntry : updatedEntries) {
                // if an entry containing this patron ID already exists,
                // alter it with the data of the entry that was fetched from Patreon
                if (currentEntry.getPatreonId() == newEntry.getPatreonId()) {
                    foundMatchingEntry = true;
                    // A stored UUID is never overwritten. It is filled in only while it is still
                    // empty.
                    if (currentEntry.getUuid().isEmpty() && !newEntry.getUuid().isEmpty()) {
                        currentEntry.setUuid(newEntry.getUuid());
                    }

                    // if the tier has risen, add the current tier as a past tier and take over the new entry's tier as the current tier
                    if (getLevelForTier(currentEntry.getCurrentTier()) < getLevelForTier(newEntry.getCurrentTier())) {
                        currentEntry.getPastTiers().add(currentEntry.getCurrentTier());
                        currentEntry.setCurrentTier(newEntry.getCurrentTier());
                    }
                    // Only the first stored entry with this patron ID is updated. Any later
                    // duplicates are left as they are.
                    break;
                }
            }

            // if we did not find a matching entry, simply add it to our list
            if (!foundMatchingEntry) updatedEntries.add(newEntry);
        }

        return updatedEntries;
    }

    /**
     * Retrieves the tier level (1 to 4) for the tier given
     * @param tier Our tier ID
     * @return Returns the level <code>1</code> to <code>4</code> for a known tier ID
     *         and <code>0</code> for any other tier
     */
    private static int getLevelForTier(int tier) {
        // Only the relative order of the levels matters to update. Any ID not listed ranks below
        // all known tiers.
        return switch (tier) {
            // if the tier ID is that of a known tier, return the level for that tier
            case 2429462 -> 1;
            case 616325 -> 2;
            case 616326 -> 3;
            case 616327 -> 4;
            default -> 0;
        };
    }

    /**
     * Transforms a <code>List</code> of <code>ExpandedEntry</code> instances to a <code>JsonArray</code>
     * that contains every list element as <code>JsonObject</code>
     * @param expandedEntries List of entries to transform to JSON
     * @return Returns a JSON representation of the list given
     */
    private static JsonArray writeJson(List<ExpandedEntry> expandedEntries) {

        // construct output array and append new entries
        JsonArray jsonOutput = new JsonArray();
        for (ExpandedEntry entry : expandedEntries) {
            JsonObject entryJson = new JsonObject();
            entryJson.addProperty("id", entry.getPatreonId());
            entryJson.addProperty("uuid", entry.getUuid());
            entryJson.addProperty("currentTier", entry.getCurrentTier());
            entryJson.add("pastTiers", jsonifyPastTiers(entry));
            entryJson.add("groups", jsonifyGroups(entry));

            // add new JsonObject to our output array
            jsonOutput.add(entryJson);
        }

        return jsonOutput;
    }

    /**
     * Transforms the list of past tiers for an entry from a list to a <code>JsonArray</code>
     * @param entry Entry whose tiers shall be transformed
     * @return Returns a <code>JsonArray</code> of <code>Integer</code> elements
     */
    private static JsonArray jsonifyPastTiers(ExpandedEntry entry) {
        JsonArray pastTiersJson = new JsonArray();
        for (int tierID : entry.getPastTiers()) {
            // add past tier to past tiers JSON
            pastTiersJson.add(tierID);
        }

        return pastTiersJson;
    }

    /**
     * Transforms the list of groups for an entry from a list to a <code>JsonArray</code>
     * @param entry Entry whose groups shall be transformed
     * @return Returns a <code>JsonArray</code> of <code>String</code> elements
     */
    private static JsonArray jsonifyGroups(ExpandedEntry entry) {
        JsonArray groupsJson = new JsonArray();
        for (String group : entry.getGroups()) {
            // add current group to groups JSON
            groupsJson.add(group);
        }

        return groupsJson;
    }
}
