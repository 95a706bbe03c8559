package vellavex.authentication;

/**
 * Login information of a session.
 */
public interface ILogin {

    int getType();
}
