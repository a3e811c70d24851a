package com.util.ImagesCache;

import android.graphics.Bitmap;

/**
 * A loaded image with the text that goes with it: for a link preview the page description and
 * the host name, otherwise both empty.
 */
public class BitMapString {

	private Bitmap bitmap;
	private String description = "";
	private String domain = "";

	public BitMapString() {
	}

	public BitMapString(Bitmap bitmap, String description, String domain) {
		this.bitmap = bitmap;
		this.description = description;
		this.domain = domain;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
