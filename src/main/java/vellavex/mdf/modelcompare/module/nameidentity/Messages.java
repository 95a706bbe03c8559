/*
 * Looks up texts by key in the resource bundle named after this class, and can format them with
 * parameters. A missing bundle or key is logged, and the key itself is returned instead of an
 * exception.
 */
package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

  private static final ResourceBundle resourceBundle;

  static {
    ResourceBundle dummy = null;
    try {
      dummy = ResourceBundle.getBundle(Messages.class.getName());
    } catch (final MissingResourceException e) {
      // Used when no bundle is found: every key resolves to null, so each lookup fails and
      // getString falls back to the key.
      dummy = new ResourceBundle() {
        @Override
        protected Object handleGetObject(final String key) {
          return null;
        }

        @Override
        public Enumeration<String> getKeys() {
          return null;
        }
      };

      Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
    }

    resourceBundle = dummy;
  }

  private Messages() {
  }

  public static String getString(final String key) {
    try {
      return resourceBundle.getString(key);
    } catch (final MissingResourceException e) {
      StackTraceElement ste = null;
      final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      if (stackTrace.length > 0) {
        // Index 0 is the getStackTrace frame. The first later frame outside this class is the
        // caller named in the warning.
        for (int i = 1; i < stackTrace.length; i++) {
          ste = stackTrace[i];
          if (!ste.getClassName().equals(Messages.class.getCanonicalName())) {
            break;
          }
        }
      }

      Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName() + "\n\t" + ste);
      return key;
    }
  }

  public static String getString(final String key, final Object... params) {
    return MessageFormat.format(getString(key), params);
  }
}
