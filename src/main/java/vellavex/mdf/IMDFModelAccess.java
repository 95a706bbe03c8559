package vellavex.mdf;

import vellavex.authentication.ILogin;
import vellavex.mdf.filesupport.IMDFFileManager;

import almeRel.IdentifiedElement;

/**
 * Access of an outermost package to its repository (data base, file manager, login).
 */
public interface IMDFModelAccess<T_Object, T_Attribute> {

    IdentifiedElement getContext();

    void setContext(IdentifiedElement context);

    boolean isConnected();

    boolean isInOfflineMode();

    ILogin getLoginInfo();

    IMDFFileManager getFileManager();

    /**
     * @return <code>null</code> when objects are not loaded dynamically
     */
    IMDFDynamicLoadService getDynamicLoadService();

    IMDFDatabaseSupportKnowledge getDatabaseSupportKnowledge();

    boolean isLockedByCurrentUser(String xmiId);

    boolean isNewObject(String xmiId);
}
