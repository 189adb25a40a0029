package com.welvizo.MR.datamodel;

/**
 * Chained setters over a private GroupRecord copy. Each with* returns this, and the result is read
 * from the public _groupRecord field.
 */
public final class GroupRecordBuilder {
	
	public GroupRecord _groupRecord = null;
	
	/**
	 * Starts from defaults, where open is true and every other flag is false.
	 */
	public GroupRecordBuilder() {
		this(new GroupRecord());
	}
	
	/**
	 * Public, unlike the BookRecordBuilder copy constructor. The copy keeps the argument
	 * unchanged, and null gives defaults.
	 */
	public GroupRecordBuilder(GroupRecord groupRecord) {
		_groupRecord = new GroupRecord(groupRecord);
	}

	public final GroupRecordBuilder withName(String groupName) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.name = groupName;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withOpen(boolean groupOpen) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.open = groupOpen;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withId(int groupId) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.id = groupId;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withDescription(String groupDescription) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.description = groupDescription;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withPublic(boolean groupPublic) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.isPublic = groupPublic;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withVersionCounter(int groupVersionCounter) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.versionCounter = groupVersionCounter;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withJoined(boolean groupJoined) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.joined = groupJoined;
		return groupRecordBuilder;
	}

	public final GroupRecordBuilder withSyncCounter(int groupSyncCounter) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.syncCounter = groupSyncCounter;
		return groupRecordBuilder;
	}

	/**
	 * Maps to the "is_installed" column.
	 */
	public final GroupRecordBuilder withInstalled(boolean groupInstalled) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.installed = groupInstalled;
		return groupRecordBuilder;
	}

	/**
	 * Maps to the "parent" column.
	 */
	public final GroupRecordBuilder withParentId(int groupParentId) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.parentId = groupParentId;
		return groupRecordBuilder;
	}

	/**
	 * Sets isGroup, the "is_group" column. For owner JSON, fromJson sets it true.
	 */
	public final GroupRecordBuilder withGroup(boolean groupGroup) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.isGroup = groupGroup;
		return groupRecordBuilder;
	}

	/**
	 * Separate from withId. For owner JSON, fromJson passes the entry's own id here.
	 */
	public final GroupRecordBuilder withGroupId(int groupId) {
		final GroupRecordBuilder groupRecordBuilder = this;
		groupRecordBuilder._groupRecord.groupId = groupId;
		return groupRecordBuilder;
	}
}
