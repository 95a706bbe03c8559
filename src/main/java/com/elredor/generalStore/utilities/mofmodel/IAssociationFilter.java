package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Filters the open associations collected while cloning.
 */
public interface IAssociationFilter {

    void filterAssociationsEnd(MDFOutermostPackage outerPkg, MDFObjectImpl.CloneEnvironment filteredAssociations);
}
