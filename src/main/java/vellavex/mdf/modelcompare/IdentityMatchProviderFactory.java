package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.module.AbstractIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.nameidentity.AliasNameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.NameBlock;
import vellavex.mdf.modelcompare.module.nameidentity.ParametrizedMetaClassNameBlock;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Builds the chain of identity function blocks that finds the counterpart of an object.
 */
public class IdentityMatchProviderFactory {

    /**
     * The chain keeps the candidates of the class of the object (unless the meta class is
     * ignored), then matches by name and, unless the context is ignored, by alias name.
     */
    public static IdentityMatchProvider buildIdentityMatchProvider(ICompareEnvironment env, MDFObject mdfObject) {
        AbstractIdentityFunctionBlock nameBlock = new NameBlock(env);
        if (!env.isIgnoreContext()) {
            nameBlock.setNext(new AliasNameBlock(env));
        }
        if (env.isIgnoreMetaClass()) {
            return new IdentityMatchProvider(nameBlock);
        }
        AbstractIdentityFunctionBlock first = new ParametrizedMetaClassNameBlock(env, mdfObject.mdfGetInterfaceClass());
        first.setNext(nameBlock);
        return new IdentityMatchProvider(first);
    }

    public static class IdentityMatchProvider {

        private final IIdentityFunctionBlock _first;

        IdentityMatchProvider(IIdentityFunctionBlock first) {
            _first = first;
        }

        /**
         * @return the counterpart, or <code>null</code> if the chain finds none
         */
        public MDFObject getMatch(IIdentityFunctionModelInfo info) {
            Collection<IIdentityFunctionMatch> matches = _first.calculateBlock(info);
            return matches == null ? null : matches.iterator().next().getMatch();
        }
    }
}
