package almeRel;

import com.elredor.generalStore.model.ContextRunStateRegistry;
import com.elredor.generalStore.model.ContextRunStateRegistry.ContextRunStates.State;

import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.concurrent.ICallable;

/**
 * A context element of a metamodel, identified by its id. Its run states are those the
 * ContextRunStateRegistry keeps under the id.
 */
public class IdentifiedElement
{
    private final String id;
    private final IMetamodelIdentifier metamodelId;

    public IdentifiedElement(String id, IMetamodelIdentifier metamodelId) {
        this.id = id;
        this.metamodelId = metamodelId;
    }

    public String getId() {
        return this.id;
    }

    public boolean isStateActive(State state) {
        return ContextRunStateRegistry.getRunStates(this.id).isInState(state);
    }

    public <T_Result, T_CallException extends Exception> T_Result runWithState(State state, ICallable<T_Result, T_CallException> callable) throws T_CallException {
        return ContextRunStateRegistry.getRunStates(this.id).runInState(state, callable);
    }
}
