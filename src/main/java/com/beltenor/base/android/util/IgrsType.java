package com.beltenor.base.android.util;

/**
 * The IGRS type constants; the int values go on the wire and must match the peers.
 */
public class IgrsType {

	public enum FileType {
		/**
		 * classics is 0 and unknown is -1. A new constant needs a value that none of the others
		 * use.
		 */
		pic(1), video(2), music(3), classics(0), unknown(-1);

		private final int value;

		FileType(int value) {
			this.value = value;
		}

		public int getTypeValue() {
			return value;
		}

		/** An unmatched value gives unknown. */
		public static FileType getFileTypeByValue(int value) {
			for (FileType type : values()) {
				if (type.value == value)
					return type;
			}
			return unknown;
		}
	}

	public enum DeviceType {
		/**
		 * unknown is 0, so a value of 0 and any unlisted value both map to unknown.
		 */
		tv(2), unknown(0);

		private final int value;

		DeviceType(int value) {
			this.value = value;
		}

		public int getTypeValue() {
			return value;
		}

		/** An unmatched value gives unknown. */
		public static DeviceType getTypeByValue(int value) {
			for (DeviceType type : values()) {
				if (type.value == value)
					return type;
			}
			return unknown;
		}
	}

	public enum DeviceStatus {
		online, offline
	}
}
