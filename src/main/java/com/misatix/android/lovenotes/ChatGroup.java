/*
 * Holds one entry of the chat list shown by ChatGroupAdapter: a display name, a partner id, the
 * image URIs for the last note and the contact picture, and flags for unseen notes, a blocked
 * partner and group chats.
 */
package com.misatix.android.lovenotes;

import android.net.Uri;

class ChatGroup {
	String displayName;
	String partnerId;
	Uri lastNote;
	String subtitle;
	Uri contactPic;
	boolean anyUnseen;
	boolean partnerBlocked;
	boolean isGroup;
	public ChatGroup(String displayName, String partnerId, Uri lastNote, String subtitle, Uri contactPic, boolean anyUnseen, boolean partnerBlocked, boolean isGroup ) {
		this.displayName = displayName;
		this.partnerId = partnerId;
		this.lastNote = lastNote;
		this.subtitle = subtitle;
		this.contactPic = contactPic;
		this.anyUnseen = anyUnseen;
		this.partnerBlocked = partnerBlocked;
		this.isGroup = isGroup;
	}
}
