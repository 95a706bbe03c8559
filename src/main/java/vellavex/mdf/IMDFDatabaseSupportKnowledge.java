package vellavex.mdf;

/**
 * What the data base behind a model access supports.
 */
public interface IMDFDatabaseSupportKnowledge {

    boolean hasRevisionSupport();
}
