/*
 * Holds the query for an identity match: the object from the first model, the objects of that
 * model and the candidates of the second model. The three references are fixed, but the
 * collections are not copied, so later changes to them show through.
 */
package vellavex.mdf.modelcompare;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public class IdentityFunctionModelInfo implements IIdentityFunctionModelInfo {

    private final MDFObject _model1MdfObject;

    private final Collection<MDFObject> _model1;

    private final Collection<MDFObject> _model2;

    public IdentityFunctionModelInfo(MDFObject model1MdfObject, Collection<MDFObject> model1, Collection<MDFObject> model2) {
        _model1MdfObject = model1MdfObject;
        _model1 = model1;
        _model2 = model2;
    }

    public MDFObject getModel1MdfObject() {
        return _model1MdfObject;
    }

    public Collection<MDFObject> getModel1() {
        return _model1;
    }

    public Collection<MDFObject> getModel2() {
        return _model2;
    }
}
