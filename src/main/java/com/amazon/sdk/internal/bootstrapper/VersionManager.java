package com.amazon.sdk.internal.bootstrapper;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Caches the device API level and parsed release string.
 */
public class VersionManager {
	private static VersionManager s_instance;

	private final int m_apiLevel;
	private final VersionNumber m_versionNumber;

	/**
	 * Returns an instance of VersionManager.
	 * 
	 * @return The singleton instance of VersionManager
	 */
	@TargetApi (4)
	public synchronized static VersionManager getInstance() {
		if (s_instance == null) {
			final int apiLevel = Build.VERSION.SDK_INT;
			final VersionNumber versionNumber = getVersionRelease(Build.VERSION.RELEASE);
			s_instance = new VersionManager(apiLevel, versionNumber);
		}
		return s_instance;
	}

	private VersionManager(final int apiLevel, final VersionNumber versionNumber) {
		m_apiLevel = apiLevel;
		m_versionNumber = versionNumber;
	}

	/**
	 * Returns true if the device is on a version greater than or equal to
	 * version 4.2.2.
	 * 
	 * @return True if the device is int greater than or equal to version 4.2.2
	 *         or below API level 1
	 */
	public boolean isGreaterThanOrEqualToVersion422() {
		// API level 0 skips this check and falls through to true.
		if(m_apiLevel >= 1 && m_apiLevel < 17) {
			return false;
		}
		// Only API level 17 needs the release version to be checked.
		final VersionNumber versionNumber = new VersionNumber(4, 2, 2);
		// Levels above 17 are accepted without parsing the release string.
		return m_apiLevel != 17 || m_versionNumber.compareTo(versionNumber) >= 0;
	}

	/**
	 * Returns true if the device is on a version greater than or equal to
	 * version 4.3.0.
	 * 
	 * @return True if the device is int greater than or equal to version 4.3.0
	 *         or below API level 1
	 */
	public boolean isGreaterThanOrEqualToVersion43() {
		if(m_apiLevel >= 1 && m_apiLevel < 18) {
			return false;
		}
		// Only API level 18 needs the release version to be checked.
		final VersionNumber versionNumber = new VersionNumber(4, 3, 0);
		// Same rule as above with level 18 and 4.3.0.
		return m_apiLevel != 18 || m_versionNumber.compareTo(versionNumber) >= 0;
	}

	/**
	 * Reads up to three dot-separated parts; missing or blank parts become 0, for example "4.3"
	 * gives 4.3.0. Only the leading digits of a part are read, so "2_r1" gives 2, and a
	 * fourth part left inside z is ignored.
	 */
	static VersionNumber getVersionRelease(final String versionRelease) {
		final int periodIdx = versionRelease.indexOf('.');

		int x = 0;
		int y = 0;
		int z = 0;

		if (periodIdx == -1) {
			x = parseVersionNum(versionRelease);
		} else {
			x = parseVersionNum(versionRelease.substring(0, periodIdx));

			final int period2Idx = versionRelease.indexOf('.', periodIdx + 1);

			if (period2Idx == -1) {
				y = parseVersionNum(versionRelease.substring(periodIdx + 1));
			} else {
				y = parseVersionNum(versionRelease.substring(periodIdx + 1,
						period2Idx));
				z = parseVersionNum(versionRelease.substring(period2Idx + 1));
			}
		}

		return new VersionNumber(x, y, z);
	}

	private static int parseVersionNum(final String numStr) {
		final String trimmedNumStr = numStr.trim();
		int end = 0;
		while (end < trimmedNumStr.length() && Character.isDigit(trimmedNumStr.charAt(end))) {
			end++;
		}
		if (end == 0) {
			return 0;
		} else {
			return Integer.valueOf(Integer.parseInt(trimmedNumStr.substring(0, end)));
		}
	}

	static class VersionNumber implements Comparable<VersionNumber> {
		private final int m_x;
		private final int m_y;
		private final int m_z;

		/**
		 * Constructs a version number given the x, y, and z values.
		 * 
		 * @param x
		 *            The x value of a three part version number
		 * @param y
		 *            The y value of a three part version number
		 * @param z
		 *            The z value of a three part version number
		 */
		VersionNumber(final int x, final int y, final int z) {
			// Each part must be below 1000 so that getOrderNumber keeps parts from overlapping.
			if (x >= 1000 || x < 0) {
				throw new IllegalArgumentException(
						"x must be between [0, 1000): x = " + x);
			}
			if (y >= 1000 || y < 0) {
				throw new IllegalArgumentException(
						"y must be between [0, 1000): y = " + y);
			}
			if (z >= 1000 || z < 0) {
				throw new IllegalArgumentException(
						"z must be between [0, 1000): z = " + z);
			}

			m_x = x;
			m_y = y;
			m_z = z;
		}

		/**
		 * Returns the x value of a three part version number.
		 * 
		 * @return An int representing the x value of a three part version
		 *         number.
		 */
		public int getX() {
			return m_x;
		}

		/**
		 * Returns the y value of a three part version number.
		 * 
		 * @return An int representing the y value of a three part version
		 *         number.
		 */
		public int getY() {
			return m_y;
		}

		/**
		 * Returns the z value of a three part version number.
		 * 
		 * @return An int representing the z value of a three part version
		 *         number.
		 */
		public int getZ() {
			return m_z;
		}

		@Override
		public int compareTo(final VersionNumber o) {
			final long thisOrderNumber = getOrderNumber();
			final long otherOrderNumber = o.getOrderNumber();

			// The difference is taken in long, so no int overflow can flip the sign.
			final long diff = thisOrderNumber - otherOrderNumber;
			if (diff == 0) {
				return 0;
			} else if (diff > 0) {
				return 1;
			} else {
				return -1;
			}
		}

		private long getOrderNumber() {
			// Computed in int, which fits: the largest is 999,999,999. For example 4.2.2 gives
			// 4,002,002.
			return m_x * 1000000 + m_y * 1000 + m_z;
		}
	}
}
