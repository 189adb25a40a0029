package com.welvizo.MR.datamodel;

/**
 * Chained setters over a private copy of a BookRecord. Each with* returns this, and there is no
 * build step: the caller takes the public record field.
 */
public final class BookRecordBuilder {
	
	public BookRecord record = null;
	
	/**
	 * Starts from a record with all default field values.
	 */
	public BookRecordBuilder() {
		this(new BookRecord());
	}
	/**
	 * Wraps a copy, so later setter calls never alter the source instance.
	 */
	private BookRecordBuilder(BookRecord bookRecord) {
		record = new BookRecord(bookRecord);
	}

	
	public final BookRecordBuilder withId(int recordId) {
		final BookRecordBuilder recordBuilder = this;
		recordBuilder.record.id = recordId;
		return recordBuilder;
	}
	public final BookRecordBuilder withTitle(String recordTitle) {
		final BookRecordBuilder recordBuilder = this;
		recordBuilder.record.title = recordTitle;
		return recordBuilder;
	}
	public final BookRecordBuilder withVersionCounter(int recordVersionCounter) {
		final BookRecordBuilder recordBuilder = this;
		recordBuilder.record.versionCounter = recordVersionCounter;
		return recordBuilder;
	}
	public final BookRecordBuilder withStorageKey(
			String recordStorageKey) {
		final BookRecordBuilder recordBuilder = this;
		recordBuilder.record.storageKey = recordStorageKey;
		return recordBuilder;
	}
	public final BookRecordBuilder withSyncCounter(int recordSyncCounter) {
		final BookRecordBuilder recordBuilder = this;
		recordBuilder.record.syncCounter = recordSyncCounter;
		return recordBuilder;
	}
	public final BookRecordBuilder withDescription(String recordDescription) {
		final BookRecordBuilder recordBuilder = this;
		recordBuilder.record.description = recordDescription;
		return recordBuilder;
	}
}
