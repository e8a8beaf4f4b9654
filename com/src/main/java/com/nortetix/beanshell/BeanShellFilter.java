/*
 * Swing file chooser filter that accepts files whose path ends with the given extension. It always
 * shows directories, except those ending in .fmplugin when that is not the filter's extension.
 */
package com.nortetix.beanshell;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BeanShellFilter extends FileFilter {
	private String fileExt;

	/**
	 * ext must include the leading dot, e.g. ".bsh", since it is compared with the path text from
	 * the last dot onward.
	 */
	public BeanShellFilter(String ext) {
		fileExt = ext;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			if (f.toString().contains(".")) {
				if (!f.toString().substring(f.toString().lastIndexOf("."))
						.equals(".fmplugin")) {
					return true;
				}
				if (f.toString()
						.substring(f.toString().lastIndexOf("."))
						.equals(fileExt)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}

		// Files without any dot have no extension
		String extension = f.toString().lastIndexOf(".") >= 0 ? f.toString()
				.substring(f.toString().lastIndexOf(".")) : null;
		if (extension != null) {
			if (extension.equals(fileExt)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	@Override
	public String getDescription() {
		return "*" + fileExt;
	}
}
