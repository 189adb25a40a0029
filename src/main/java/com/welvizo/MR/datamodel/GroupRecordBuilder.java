/*
 * Supplies the setters that GroupRecord's conversions use, one per field; GroupRecord.fromCursor,
 * fromJson and toBuilder all go through it.
 */
package com.welvizo.MR.datamodel;

/**
 * Chained setters over a private GroupRecord copy. Each with* returns this, and the result is read
 * from the public record field.
 */
public final class GroupRecordBuilder {
	
	/**
	 * The record handed to a caller is this same object, so any with* call made afterwards changes
	 * it too.
	 */
	public GroupRecord record = null;
	
	public GroupRecordBuilder() {
		this(new GroupRecord());
	}
	
	/**
	 * Public, unlike BookRecordBuilder's copying constructor. A null argument yields defaults,
	 * with open true and every other flag false.
	 */
	public GroupRecordBuilder(GroupRecord groupRecord) {
		record = new GroupRecord(groupRecord);
	}

	public final GroupRecordBuilder withName(String groupName) {
		record.name = groupName;
		return this;
	}

	public final GroupRecordBuilder withOpen(boolean groupOpen) {
		record.open = groupOpen;
		return this;
	}

	/**
	 * Sets only record.id; the groupId field is set separately through withGroupId.
	 */
	public final GroupRecordBuilder withId(int groupId) {
		record.id = groupId;
		return this;
	}

	public final GroupRecordBuilder withDescription(String groupDescription) {
		record.description = groupDescription;
		return this;
	}

	public final GroupRecordBuilder withPublic(boolean groupPublic) {
		record.isPublic = groupPublic;
		return this;
	}

	public final GroupRecordBuilder withVersionCounter(int groupVersionCounter) {
		record.versionCounter = groupVersionCounter;
		return this;
	}

	public final GroupRecordBuilder withJoined(boolean groupJoined) {
		record.joined = groupJoined;
		return this;
	}

	public final GroupRecordBuilder withSyncCounter(int groupSyncCounter) {
		record.syncCounter = groupSyncCounter;
		return this;
	}

	public final GroupRecordBuilder withInstalled(boolean groupInstalled) {
		record.installed = groupInstalled;
		return this;
	}

	public final GroupRecordBuilder withParentId(int groupParentId) {
		record.parentId = groupParentId;
		return this;
	}

	public final GroupRecordBuilder withGroup(boolean groupGroup) {
		record.isGroup = groupGroup;
		return this;
	}

	/**
	 * In GroupRecord.fromJson this receives the record's own id for owners and the JSON group_id
	 * otherwise.
	 */
	public final GroupRecordBuilder withGroupId(int groupId) {
		record.groupId = groupId;
		return this;
	}
}
