package com.misatix.android.lovenotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Ordered, duplicate-free list of note ids. It is stored as a comma-joined string under
 * "showLoveNotesOntop", and every change is written at once.
 */
class NoteIdList {
    public List<Long> m_list = new ArrayList<Long>();

    public NoteIdList(Context ctx) {
        retrieveFromPreferences(ctx);
    }

    public void retrieveFromPreferences(Context ctx) {
        m_list.clear();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // migrate the legacy single-id preference; drop it if it is unreadable
        try {
            // getLong throws if the legacy key holds another type; the catch then removes the key.
            long nid = prefs.getLong("showLoveNoteAlways", -1);
            if (nid >= 0) {
                m_list.add(Long.valueOf(nid));
                prefs.edit().remove("showLoveNoteAlways").apply();
            }
        } catch (Exception e) {
            prefs.edit().remove("showLoveNoteAlways").apply();
        }

        String piping = prefs.getString("showLoveNotesOntop", "");

        StringTokenizer st = new StringTokenizer(piping, ",");
        while (st.hasMoreElements()) {
            // addId writes back while loading. A non-numeric token throws out of this method.
            addId(Long.parseLong(st.nextToken()));
        }
        // Write back once more so that a migrated legacy id reaches the new key even when it was empty.
        if (!m_list.isEmpty()) writeToPreferences();
    }

    public final void writeToPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        StringBuilder sb = new StringBuilder();
        for (Long nid : m_list) {
            sb.append(nid);
            sb.append(",");
        }
        // Drops the trailing comma, e.g. [3, 7] becomes "3,7"; an empty list stores "".
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);

        prefs.edit().putString("showLoveNotesOntop", sb.toString()).apply();
    }

    public void addId(long id) {
        // A duplicate id is ignored and causes no write.
        if (!m_list.contains(Long.valueOf(id))) {
        	m_list.add(id);
        	writeToPreferences();
		}
    }

    public void removeId(long id) {
        if (m_list.remove(Long.valueOf(id))) writeToPreferences();
    }

    public boolean containsId(long id) {
        return m_list.contains(Long.valueOf(id));
    }

    public boolean isEmpty() {
        return m_list.isEmpty();
    }
}
