package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in the resource bundle named after this class.
 */
public class Messages
   {
     private static final ResourceBundle bundle;

     private Messages()
      {
      }

     static
      {
        ResourceBundle newRb;
        try
         {
           newRb = ResourceBundle.getBundle(Messages.class.getName());
         }
        catch (MissingResourceException e)
         {
           // handleGetObject returning null makes every lookup throw MissingResourceException, so
           // getString falls back to returning the key.
           newRb = new ResourceBundle() {
              @Override
              protected Object handleGetObject(String key)
               {
                 return null;
               }

              @Override
              public Enumeration<String> getKeys()
               {
                 return null;
               }
           };
           Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
         }
        bundle = newRb;
      }

     /**
      * Returns a message for the given key from the resource bundle,
      * or the key itself if the bundle has no entry for it.
      *
      * @param key key of the message
      */
     public static String getString(final String key)
      {
        try
         {
           return bundle.getString(key);
         }
        catch (MissingResourceException e)
         {
           Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
           return key;
         }
      }

     /**
      * Returns a formatted message for the given key from the resource bundle, using the given object as parameters
      *
      * @param key   key of the message
      * @param value object to insert in message
      */
     public static String getString(final String key, final Object... value)
      {
        final String s = getString(key);
        // When the entry is missing, the key itself becomes the MessageFormat pattern, so braces
        // or quotes in the key are parsed as format syntax.
        return MessageFormat.format(s, value);
      }
   }
