package com.beltenor.base.android.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Maps names, numbers and files to the IgrsType constants; never returns null.
 */
public class IgrsTypeHelper {

	private static final List<String> MUSIC = Arrays.asList("mp3", "wav", "wma", "aac", "ogg", "flac", "m4a",
			"amr", "mid", "midi", "ape");
	private static final List<String> PIC = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv",
			"rm", "rmvb", "mpg", "mpeg", "ts", "m4v", "webm");

	/** The lowercase constant name, e.g. "tv"; anything else gives unknown. */
	public static IgrsType.DeviceType getDeviceType(String type) {
		for (IgrsType.DeviceType deviceType : IgrsType.DeviceType.values()) {
			// The match is case-sensitive: "TV" gives unknown, and null gives unknown as well.
			if (deviceType.name().equals(type))
				return deviceType;
		}
		return IgrsType.DeviceType.unknown;
	}

	/** A number is read as the type value, other text as the constant name. */
	public static IgrsType.FileType getFileType(String type) {
		if (type == null)
			return IgrsType.FileType.unknown;
		try {
			// For example, "2" gives video and "7" gives unknown without trying the names.
			return IgrsType.FileType.getFileTypeByValue(Integer.parseInt(type.trim()));
		} catch (NumberFormatException e) {
			for (IgrsType.FileType fileType : IgrsType.FileType.values()) {
				// Text that is not a number must match the constant name exactly: "music" matches,
				// "Music" gives unknown.
				if (fileType.name().equals(type.trim()))
					return fileType;
			}
			return IgrsType.FileType.unknown;
		}
	}

	/** By the file name's extension: music, pic or video, else unknown. */
	public static IgrsType.FileType getFileTypeByFile(File file) {
		String name = file.getName();
		// Only the last extension counts, so "a.tar.mp3" gives music, and a name without a dot
		// gives unknown.
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return IgrsType.FileType.unknown;
		// Locale.US makes "JPG" lowercase to "jpg" whatever the device locale is.
		String suffix = name.substring(dot + 1).toLowerCase(Locale.US);
		if (MUSIC.contains(suffix))
			return IgrsType.FileType.music;
		if (PIC.contains(suffix))
			return IgrsType.FileType.pic;
		if (VIDEO.contains(suffix))
			return IgrsType.FileType.video;
		return IgrsType.FileType.unknown;
	}
}
