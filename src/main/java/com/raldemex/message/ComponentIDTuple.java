package com.raldemex.message;

import com.raldemex.util.Counter;

/**
 * Utility class used to represent a two-tuple of (physicalID, logicalID)
 * 
 * Used by a ReceiverID or SenderID object to distinguish between
 * client/receiver/sender objects that may or may not exist in the same OS
 * process.
 * 
 * The physicalID should uniquely identify the OS process. The logicalID must
 * uniquely identify this component within the process.
 */
public class ComponentIDTuple {

	private long physicalID;

	private long logicalID;

	/**
	 * Constructor.
	 * 
	 * @param physicalID
	 *            Value that uniquely identifies the process within which this
	 *            sender/receiver/client etc. resides.
	 * @param logicalID
	 *            Value that uniquely identifies the sender/receiver/client etc.
	 *            within its process.
	 */
	public ComponentIDTuple(long physicalID, long logicalID) {
		this.physicalID = physicalID;
		this.logicalID = logicalID;
	}

	/**
	 * Constructor. Use the default value for the physical ID.
	 * 
	 * @param logicalID
	 *            Value that uniquely identifies the sender/receiver/client etc.
	 *            within its process.
	 */
	public ComponentIDTuple(long logicalID) {
		this.physicalID = generatePhysicalID();
		this.logicalID = logicalID;
	}

	/** Get the physicalID for this process. Creating it on the fly if necessary. */
	public static long getLocalProcessPhysicalID() {
		// Holder idiom: the ID is computed once, lazily and thread-safely, on first use by any
		// ComponentIDTuple.
		return ProcessIdHolder.staticPhysicalId;
	}

	private static class ProcessIdHolder {
		/**
		 * A system property can pin the physical ID; otherwise a fresh UID is drawn once per
		 * process, so every tuple in this JVM shares it.
		 */
		static final long staticPhysicalId = Long.getLong("com.raldemex.message.ComponentIDTuple.PHYSICAL_ID_OVERRIDE", Counter.generateUID());
	}

	/**
	 * Generate a default physical ID. The default is to use the process wide
	 * physical ID.
	 */
	public static long generatePhysicalID() {
		return getLocalProcessPhysicalID();
	}

	/** Print out as "physicalID/logicalID" . */
	public String toString() {
		return physicalID + "/" + logicalID;
	}

	/**
	 * Get the physical component ID.
	 */
	public long getPhysicalID() {
		return physicalID;
	}

	/**
	 * Get the logical component ID.
	 */
	public long getLogicalID() {
		return logicalID;
	}

	/**
	 * Equality is comparison of logical and physical IDs.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ComponentIDTuple)) {
			return false;
		}
		ComponentIDTuple o = (ComponentIDTuple) obj;
		// Both halves must match; equal logical IDs from different processes are distinct
		// components.
		return (o.logicalID == this.logicalID) && (o.physicalID == this.physicalID);
	}

	/**
	 * Hash code combines hash codes of IDs.
	 */
	public int hashCode() {
		// XOR of the two Long hashes stays consistent with equals; swapped values, e.g. 1/2 and
		// 2/1, collide.
		return (new Long(this.logicalID)).hashCode() ^ (new Long(this.physicalID)).hashCode();
	}

}
