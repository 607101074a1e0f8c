import java.util.Set;

/**
 * One patron's entry in our GitHub database, expanded by the data fetched from Patreon
 * that the database does not store
 */
public class ExpandedEntry {

    private final int patreonId;
    private String uuid;
    private int currentTier;
    private final Set<Integer> pastTiers;
    private final Set<String> groups;
    // carried along from Patreon, but never written to the database
    private final String email;

    /**
     * Creates a new entry
     * @param patreonId The patron's Patreon user ID
     * @param uuid The patron's UUID, or an empty string if none is known
     * @param currentTier The ID of the patron's current reward tier
     * @param pastTiers The IDs of the tiers that the patron has had
     * @param groups The groups that the patron belongs to
     * @param email The patron's e-mail address, or an empty string if none is known
     */
    public ExpandedEntry(int patreonId, String uuid, int currentTier, Set<Integer> pastTiers, Set<String> groups, String email) {
        this.patreonId = patreonId;
        this.uuid = uuid;
        this.currentTier = currentTier;
        this.pastTiers = pastTiers;
        this.groups = groups;
        this.email = email;
    }

    public int getPatreonId() {
        return patreonId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getCurrentTier() {
        return currentTier;
    }

    public void setCurrentTier(int currentTier) {
        this.currentTier = currentTier;
    }

    /**
     * @return Returns the set of past tier IDs itself, so that adding to it changes this entry
     */
    public Set<Integer> getPastTiers() {
        return pastTiers;
    }

    /**
     * @return Returns the set of groups itself, so that adding to it changes this entry
     */
    public Set<String> getGroups() {
        return groups;
    }
}
