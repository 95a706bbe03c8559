package vellavex.mdf.bridge;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;

/**
 * Model bridge of an MDF meta model.
 */
public interface IMDFModelBridge<T_Object, T_Attribute, T_Relation> extends IModelBridge<MDFObject, T_Object, T_Attribute, T_Relation> {

    MDFOutermostPackage getGenericExtend();

    IMDFMetaModelInfo getMetamodelDependantStorage();

    XMIReader getXMIReader();

    XMIWriter getXMIWriter();

    boolean isOrdered(MDFObject object, String roleName);

    boolean isComposite(String roleName);

    /**
     * Sets an attribute read as text from XMI.
     */
    void writeAttributeOnObject(String attributeName, String value, MDFObject object, Class<?> attributeType);

    /**
     * @return <code>null</code> for the writer's own name
     */
    String getExporter();

    /**
     * @return <code>null</code> for the writer's own version
     */
    String getExporterVersion();
}
