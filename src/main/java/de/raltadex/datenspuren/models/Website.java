package de.raltadex.datenspuren.models;

/**
 * A known domain and its popularity rank (1 is the best)
 */
public class Website {
    public final long id;
    public final String domainName;
    public final int rank;

    public Website(long id, String domainName, int rank) {
        this.id = id;
        this.domainName = domainName;
        this.rank = rank;
    }
}
