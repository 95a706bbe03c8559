package vellavex.mdf.modelcompare;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The object to find a match for, the model it comes from and the candidates of the other model.
 */
public interface IIdentityFunctionModelInfo {

    MDFObject getModel1MdfObject();

    Collection<MDFObject> getModel1();

    Collection<MDFObject> getModel2();
}
