/*
 * Serializable start, end and pass-through address of one past trip, the element type of the list
 * AdapterRecent loads and shows.
 */
package com.ixmera.taxi.pass.obj;

import java.io.Serializable;

public class Recent implements Serializable {
	private static final long serialVersionUID = 4144355678033883830L;

	public String mAddrStart, mAddrEnd, mAddrPass;

	/**
	 * Compares all three addresses, treating two nulls as equal and null against a value as
	 * different; r itself must be non-null.
	 */
	public boolean isEqual(Recent r) {
		return ((r.mAddrStart == null && mAddrStart == null) || (r.mAddrStart != null && r.mAddrStart.equals(mAddrStart)))
				&& ((r.mAddrEnd == null && mAddrEnd == null) || (r.mAddrEnd != null && r.mAddrEnd.equals(mAddrEnd)))
				&& ((r.mAddrPass == null && mAddrPass == null) || (r.mAddrPass != null && r.mAddrPass.equals(mAddrPass)));
	}
}
