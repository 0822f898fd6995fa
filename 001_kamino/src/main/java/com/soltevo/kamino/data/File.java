/*
 * Holds one file's metadata as an immutable value: path, name, ACL and file types, four int
 * timestamps, size, owner and group ids, link count, inode number and permission bits. It is built
 * either from a path alone or from every field at once. It does not override equals or hashCode,
 * so instances compare by identity. Its simple name matches java.io.File, so code that uses both
 * must fully qualify one of them.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class File implements Serializable {

	private static final long serialVersionUID = 6984838279257161448L;

    /**
     * The timestamps are ints stored exactly as passed, with no unit conversion.
     */
    private final int accessedTimestamp;
    private final String aclType;
    private final int changedTimestamp;
    private final int creationTimestamp;
    private final long fileSize;
    private final String fileType;
    private final int groupID;
    private final int hardLinksCount;
    private final int inodeNumber;
    private final int modifiedTimestamp;
    private final String name;
    private final int ownerID;
    private final int perm;
    private final String fullPath;
    
	/**
	 * Only the path is set. getName returns null rather than the last path segment, and every
	 * numeric getter returns 0, which cannot be told apart from a real zero value.
	 */
	public File(String fullPath) {
		this.name = null;
		this.aclType = null;
		this.fileType = null;
		this.accessedTimestamp = 0;
		this.changedTimestamp = 0;
		this.creationTimestamp = 0;
		this.fileSize = 0;
		this.groupID = 0;
		this.hardLinksCount = 0;
		this.inodeNumber = 0;
		this.modifiedTimestamp = 0;
		this.ownerID = 0;
		this.perm = 0;
		this.fullPath = fullPath;
	}

	/**
	 * Several int parameters sit next to each other, so passing them in the wrong order still
	 * compiles. Callers must follow this exact parameter order.
	 */
	public File(int accessedTimestamp, String aclType, int changedTimestamp,
			int creationTimestamp, long fileSize, String fileType, int groupID,
			int hardLinksCount, int inodeNumber, int modifiedTimestamp,
			String name, int ownerID, int perm, String fullPath) {
		this.accessedTimestamp = accessedTimestamp;
		this.aclType = aclType;
		this.changedTimestamp = changedTimestamp;
		this.creationTimestamp = creationTimestamp;
		this.fileSize = fileSize;
		this.fileType = fileType;
		this.groupID = groupID;
		this.hardLinksCount = hardLinksCount;
		this.inodeNumber = inodeNumber;
		this.modifiedTimestamp = modifiedTimestamp;
		this.name = name;
		this.ownerID = ownerID;
		this.perm = perm;
		this.fullPath = fullPath;
	}
	
	public String getFullPath() {
		return this.fullPath;
	}
	
	public String getName() {
		return this.name;
	}

	public String getAclType() {
		return this.aclType;
	}
	
	public String getFileType() {
		return this.fileType;
	}
	
	public int getAccessedTimestamp() {
		return accessedTimestamp;
	}

	public int getChangedTimestamp() {
		return changedTimestamp;
	}

	public int getCreationTimestamp() {
		return creationTimestamp;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	public int getGroupID() {
		return groupID;
	}

	public int getHardLinksCount() {
		return hardLinksCount;
	}

	public int getInodeNumber() {
		return inodeNumber;
	}

	public int getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public int getOwnerId() {
		return ownerID;
	}
	
	public int getPerm() {
		return perm;
	}

}
