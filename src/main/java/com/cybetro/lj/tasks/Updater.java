package com.cybetro.lj.tasks;

import android.text.style.ImageSpan;

/**
 * Package-private pair of an availability flag and an Android ImageSpan.
 */
class Updater {
	public boolean available;
	public ImageSpan span;
}
