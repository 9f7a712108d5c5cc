/*
 * Serializable pair of an SMS sender and its message text.
 */
package com.ixmera.taxi.pass.obj;

import java.io.Serializable;

public class MySms implements Serializable {
	private static final long serialVersionUID = 6959161786501739722L;

	public String mSender, mContent;
}
