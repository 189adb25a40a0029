/*
 * Sets a BookRecord's fields through chained with* calls, each of which returns the same builder.
 * The record starts as a copy of a new default BookRecord and is read, or edited further, through
 * the public record field.
 */
package com.welvizo.MR.datamodel;

public final class BookRecordBuilder {
	
	public BookRecord record = null;
	
	public BookRecordBuilder() {
		this(new BookRecord());
	}
	/**
	 * This constructor is private, so the only way in is the no-argument constructor with its
	 * fresh default record.
	 */
	private BookRecordBuilder(BookRecord bookRecord) {
		record = new BookRecord(bookRecord);
	}

	
	public final BookRecordBuilder withId(int recordId) {
		record.id = recordId;
		return this;
	}
	public final BookRecordBuilder withTitle(String recordTitle) {
		record.title = recordTitle;
		return this;
	}
	public final BookRecordBuilder withVersionCounter(int recordVersionCounter) {
		record.versionCounter = recordVersionCounter;
		return this;
	}
	public final BookRecordBuilder withStorageKey(
			String recordStorageKey) {
		record.storageKey = recordStorageKey;
		return this;
	}
	public final BookRecordBuilder withSyncCounter(int recordSyncCounter) {
		record.syncCounter = recordSyncCounter;
		return this;
	}
	public final BookRecordBuilder withDescription(String recordDescription) {
		record.description = recordDescription;
		return this;
	}
}
