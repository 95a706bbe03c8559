package ru.jallezo.mdf.ext.event;

/**
 * Hears about renamed branches.
 */
public interface IMDFBranchChangedListener {

	void branchChanged(MDFBranchEvent event);
}
