/*
 * Holds one contact or chat group for the picker list and orders contacts by display name,
 * ignoring case.
 */
package com.misatix.android.lovenotes;

/**
 * Contact data structure
 */
class Contact implements Comparable<Contact> {
	String displayName;
	String phoneNumber;
	String userId;
	boolean blocked;
	String email;
	boolean isGroup;

	public Contact(String name, String number, String userId, boolean blocked, String email, boolean isGroup) {
		this.displayName = name;
		this.phoneNumber = number;
		this.userId = userId;
		this.blocked = blocked;
		this.email = email;
		this.isGroup = isGroup;
	}

	@Override
	public int compareTo(Contact contact) {
		// Null names first
		if (displayName == null) return (contact.displayName == null) ? 0 : -1;
		else if (contact.displayName == null) return 1;

		// Case-insensitive, so "anna" and "Anna" compare as equal.
		return displayName.compareToIgnoreCase(contact.displayName);
	}
}
