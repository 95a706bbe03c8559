/*
 * File classes get the MDFFile2 getters by forwarding each one to the matching mdfGet method
 * inherited from MDFFileImpl. All three constructors pass their arguments unchanged to the
 * corresponding MDFFileImpl constructor.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerType;

import java.util.Date;

import ru.jallezo.mdf.ext.MDFFile2;

/**
 * Base of the generated file classes: an MDFFileImpl whose file attributes are read through
 * MDFFile2.
 */
public abstract class MDFFileImpl2 extends MDFFileImpl implements MDFFile2 {

    public MDFFileImpl2(MDFOutermostPackageImpl rep) {
        super(rep);
    }

    protected MDFFileImpl2(MDFOutermostPackageImpl rep, String uuid, String xmiId) {
        super(rep, uuid, xmiId);
    }

    protected MDFFileImpl2(MDFOutermostPackageImpl rep, MContainerType<?> containerType, boolean createContainer,
            String contextUUID) {
        super(rep, containerType, createContainer, contextUUID);
    }

    /**
     * The getters add no logic of their own, so any change to how file data is read belongs in the
     * mdfGet methods.
     */
    @Override
    public String getFileID() {
        return mdfGetFileID();
    }

    @Override
    public String getOrigFileName() {
        return mdfGetOrigFileName();
    }

    @Override
    public long getFileSize() {
        return mdfGetFileSize();
    }

    @Override
    public String getCheckSum() {
        return mdfGetCheckSum();
    }

    @Override
    public Date getFileCreationTime() {
        return mdfGetFileCreationTime();
    }

    @Override
    public Date getFileLastModificationTime() {
        return mdfGetFileLastModificationTime();
    }
}
