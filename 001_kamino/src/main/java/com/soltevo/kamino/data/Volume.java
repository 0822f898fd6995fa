/*
 * Volume holds one storage volume's attributes: identity, space figures, snapshot reserve, clone
 * lineage, deduplication, autosize and replication flags. The full constructor sets most fields
 * once. Only state, grow space, mapped datastore name, maximum dense size and the four replication
 * flags can change afterwards. Equality, hashing and ordering all rest on the name alone, so
 * sorted collections and sets treat two volumes with the same name as one. The size helpers
 * convert byte counts to megabytes or gigabytes by repeated division by 1024.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.List;

public class Volume implements Serializable, Comparable<Volume>
{
	/**
	 * Fixed so that instances serialized earlier still deserialize; changing it breaks reading
	 * them back.
	 */
	private static final long	serialVersionUID	= -7794672315505692824L;
	
	private String				name;
	private String				uuid;
	private String				type;
	private String				state;
	
	private boolean				spaceReserveEnabled;
	private String				spaceReserve;
	private int					snapshotPercentReserved;
	private long				snapshotBlocksReserved;
	
	private long				sizeUsed;
	private long				sizeTotal;
	private long				sizeAvailable;
	private int					percentageUsed;
	
	private boolean				isInconsistent;
	private String				containingAggregate;
	private boolean				isSnapLock;
	private String				parentSnapshotName;
	private String				parentVolumeName;
	private long				totalSnapshotSpace;
	private List<String>		cloneChildrenNames;
	
	private boolean				sisEnabled;
	/**
	 * These defaults apply only to the no-argument constructor; the full constructor overwrites
	 * both, even with null.
	 */
	private String				sisType				= "regular";
	private String				sisStatus			= "idle";
	private long				sisSizeShared;
	private long				sisSizeSaved;
	private int					sisPercentSaved;
	private String				lastSisBeginDate;
	private String				lastSisEndDate;
	
	private long				autoSizeIncrement;
	private long				autoSizeMax;
	private boolean				autoSizeEnabled;
	
	private long				availableGrowSpace;
	private String				mappedDatastoreName;
	private long				maxDenseVolumeSize;
	
	/**
	 * The constructor leaves these false; only setSnapMirrorStatus changes them.
	 */
	private boolean				snapMirrorSource	= false;
	private boolean				snapMirrorDest		= false;
	private boolean				snapMirrorInProgress= false;
	private boolean				snapMirrorBroken	= false;
	
	/**
	 * The name stays null here, and equals, hashCode and compareTo dereference it, so those need
	 * an instance from the full constructor with a non-null name.
	 */
	public Volume() {}
	
   /**
    * Autosize arguments arrive as enabled, increment, max, which differs from the field order. The
    * clone list reference is stored as given.
    */
   public Volume(String name, String uuid, String type, String state, boolean spaceReserveEnabled, String spaceReserve, int snapshotPercentReserved, 
               long snapshotBlocksReserved, long sizeUsed, long sizeTotal, long sizeAvailable, int percentageUsed, boolean isInconsistent, 
               String containingAggregate, boolean isSnapLock, String parentSnapshotName, String parentVolumeName, long totalSnapshotSpace,
               List<String> cloneChildrenNames, boolean sisEnabled, String sisType, String sisStatus, long sisSizeShared, long sisSizeSaved,
               int sisPercentSaved, String lastSisBeginDate, String lastSisEndDate, boolean autoSizeEnabled, long autoSizeIncrement, long autoSizeMax)
	{
		this.name = name;
		this.uuid = uuid;
		this.type = type;
		this.state = state;
		this.spaceReserveEnabled = spaceReserveEnabled;
		this.spaceReserve = spaceReserve;
		this.snapshotPercentReserved = snapshotPercentReserved;
		this.snapshotBlocksReserved = snapshotBlocksReserved;
		this.sizeUsed = sizeUsed;
		this.sizeTotal = sizeTotal;
		this.sizeAvailable = sizeAvailable;
		this.percentageUsed = percentageUsed;
		this.isInconsistent = isInconsistent;
		this.containingAggregate = containingAggregate;
		this.isSnapLock = isSnapLock;
		this.parentSnapshotName = parentSnapshotName;
		this.parentVolumeName = parentVolumeName;
		this.totalSnapshotSpace = totalSnapshotSpace;
		this.cloneChildrenNames = cloneChildrenNames;
		this.sisEnabled = sisEnabled;
		this.sisType = sisType;
		this.sisStatus = sisStatus;
		this.sisSizeShared = sisSizeShared;
		this.sisSizeSaved = sisSizeSaved;
		this.sisPercentSaved = sisPercentSaved;
		this.lastSisBeginDate = lastSisBeginDate;
		this.lastSisEndDate = lastSisEndDate;
		this.autoSizeEnabled = autoSizeEnabled;
		this.autoSizeIncrement = autoSizeIncrement;
		this.autoSizeMax = autoSizeMax;
	}

	/**
	 * Name of the volume
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the same value as getSizeAvailable, in bytes.
	 */
	public long getFreeSpace()
	{
		return sizeAvailable;
	}

	public long getFreeSpaceInMBs()
	{
		// Integer division truncates: 1,572,864 bytes gives 1 MB, not 1.5.
		return sizeAvailable / 1024 / 1024;
	}
	
	public String getUuid()
	{
		return uuid;
	}

	public String getType()
	{
		return type;
	}

	public String getState()
   {
      return state;
   }

   public void setState(String state)
   {
      this.state = state;
   }

   public boolean isSpaceReserveEnabled()
   {
      return spaceReserveEnabled;
   }

   public String getSpaceReserve()
   {
      return spaceReserve;
   }

   public boolean isThinProvisioned()
   {
      // True only when the reserve is exactly "none"; a null reserve gives false.
      return "none".equals(spaceReserve); // NOI18N
   }

   public int getSnapshotPercentReserved()
   {
      return snapshotPercentReserved;
   }

   public long getSnapshotBlocksReserved()
   {
      return snapshotBlocksReserved;
   }

   public long getSizeUsed()
	{
		return sizeUsed;
	}
	
	public long getSizeTotal()
	{
		return sizeTotal;
	}	
   
	/**
	 * a flag that indicates whether or not 
	 * this volume has the SnapLock attribute enabled or not
	 * @return true/false
	 */
	public boolean isSnapLock()
	{
		return isSnapLock;
	}
	
	/**
	 * A flag that indicates if a volume is in an inconsistent state.
	 * 
	 * @return true/false
	 */
	public boolean isInconsistent()
	{
		return isInconsistent;
	}

	/**
	 * Returns the aggregate containing this volume.
	 * 
	 * @return containing aggregate
	 */
	public String getContainingAggregate()
	{
		return containingAggregate;
	}
	
	/**
	 * Returns percentage used out of the total size of the volume
	 */
	public int getPercentageUsed()
   {
      return percentageUsed;
   }

   public long getSizeAvailable()
   {
      return sizeAvailable;
   }

   /**
    * Gives the same truncated megabyte figure as getFreeSpaceInMBs.
    */
   public long getAvailableMB()
   {
      long free = 0;
      try
      {
         free = getSizeAvailable() / 1024 / 1024 ;         
      }
      catch (Exception e)
      {
         free = 0;
      }
      return free;
   }
   
	public String getParentSnapshotName() {
		return parentSnapshotName;
	}

	public String getParentVolumeName() {
		return parentVolumeName;
	}

	public long getTotalSnapshotSpace() {
		return totalSnapshotSpace;
	}

	/**
	 * Return names of cloned child volumes
	 */
	public List<String> getCloneChildrenNames()
	{
		return cloneChildrenNames;
	}

	/**
	 * Deduplication feature enabled
	 */
	public boolean isSisEnabled() {
		return sisEnabled;
	}

	/**
	 * Check for active deduplication
	 */
	public boolean isSisActive() {
		// True only when the status is exactly "active"; the default "idle" or a null status gives
		// false.
		return "active".equals(sisStatus);
	}
	
	/**
	 * @return dedup type, "regular" by default
	 */
	public String getSisType() {
		return sisType;
	}

	/**
	 * Get dedup status
	 * 
	 * @return status, "idle" by default
	 */
	public String getSisStatus() {
		return sisStatus;
	}

	/**
	 * Amount of disk space sharing due to dedup
	 * @return in bytes
	 */
	public long getSisSizeShared() {
		return sisSizeShared;
	}

	public long getSisSizeSaved() {
		return sisSizeSaved;
	}
	
	public double getSisSizeSavedInGB()
	{
		// Casting before dividing keeps the fraction: 1,610,612,736 bytes gives 1.5 GB.
		return (double) sisSizeSaved / 1024 / 1024 / 1024;
	}

	public int getSisPercentSaved() {
		return sisPercentSaved;
	}

	public String getLastSisBeginDate() {
		return lastSisBeginDate;
	}

	public String getLastSisEndDate() {
		return lastSisEndDate;
	}

   public long getSharedSizeMB()
   {
	   // Each term is truncated to whole megabytes before the sum, so the result can be lower than
	   // the truncated byte sum: 1.5 MB saved plus 1.5 MB used gives 1 + 1 = 2, not 3.
	   long shared = getSisSizeSaved() / 1024 / 1024;
	   long used = getSizeUsed() / 1024 / 1024;
	   return shared + used;
   }
   
   public long getSharedSize()
   {
	   // Adds the dedup savings to the used size, both in bytes, with no rounding.
	   long shared = getSisSizeSaved();
	   long used = getSizeUsed();
	   return shared + used;
   }
	
	public long getAutoSizeIncrement()
	{
		return autoSizeIncrement;
	}

	public long getAutoSizeMax()
	{
		return autoSizeMax;
	}
	
	public boolean isAutoSizeEnabled()
	{
		return autoSizeEnabled;
	}

	/**
	 * 
	 * @param availableGrowSpace in bytes
	 */
	public void setAvailableGrowSpace(long availableGrowSpace)
	{
		this.availableGrowSpace = availableGrowSpace;
	}
	
	/**
	 * 
	 * @return available grow space in bytes
	 */
	public long getAvailableGrowSpace()
	{
		return availableGrowSpace;
	}
	
	public void setMappedDatastoreName(String mappedDatastoreName)
	{
		this.mappedDatastoreName = mappedDatastoreName;
	}
	
	public String getMappedDatastoreName()
	{
		return mappedDatastoreName;
	}

	public void setMaxDenseVolumeSize(long maxDenseVolumeSize)
	{
		this.maxDenseVolumeSize = maxDenseVolumeSize;
	}

	public long getMaxDenseVolumeSize()
	{
		return maxDenseVolumeSize;
	}


	@Override
	public boolean equals(Object object)
	{
		if(this == object)
			return true;

		if(!(object instanceof Volume))
			return false;

		Volume volume = (Volume)object;

		// Only the name decides equality; volumes that differ in every other field still compare
		// equal.
		if(getName().equals(volume.getName()) == false)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 101;
		int result = 0;
		// With result starting at 0 this reduces to the name's hash code, which keeps it
		// consistent with equals.
		result = PRIME * result + getName().hashCode();
		return result;
	}

	/**
	 * Replaces all four flags in one call, so a caller must pass every flag, not just the one that
	 * changed.
	 */
	public void setSnapMirrorStatus(boolean snapMirrorSource, boolean snapMirrorDest, 
			boolean snapMirrorInProgress, boolean snapMirrorBroken)
	{
		this.snapMirrorSource = snapMirrorSource;
		this.snapMirrorDest = snapMirrorDest;
		this.snapMirrorInProgress = snapMirrorInProgress;
		this.snapMirrorBroken = snapMirrorBroken;
	}
		
	@Override
	public int compareTo(Volume o)
	{
		// Uses String's case-sensitive lexicographic order, so "Vol10" sorts before "Vol2", and
		// this order agrees with equals.
		return getName().compareTo(o.getName());
	}

	public boolean isSnapMirrorSource()
	{
		return snapMirrorSource;
	}

	public boolean isSnapMirrorDest()
	{
		return snapMirrorDest;
	}
	
	public boolean isSnapMirrorInProgress()
	{
		return snapMirrorInProgress;
	}
	
	public boolean isSnapMirrorBroken()
	{
		return snapMirrorBroken;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("Volume::::");
		
		// Only the name is printed; sizes and status flags do not appear.
		builder.append("Name: " + this.getName());
		
		return builder.toString();
	}
}
