/*
 * Checked exception makeFolders throws when storage is unmounted or a folder cannot be created.
 */
package com.dalmevio.maller.managers;

public class ExceptionFolderStructureNotCreated extends Exception {

	private static final long serialVersionUID = -4899119532593018662L;
	
	public ExceptionFolderStructureNotCreated() {
    }
	
	public ExceptionFolderStructureNotCreated(String detailMessage) {
        super(detailMessage);
    }

}
