package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;

import java.util.HashMap;
import java.util.List;

/**
 * A result from checking for overrides of a type. If there are no overrides,
 * the result will be empty.
 */
public class AssetOverridesResult implements Transferable {

	private static final long serialVersionUID = 1L;
	private HashMap<String, List<? extends Asset>> overrides;

	protected AssetOverridesResult() {

	}

	public AssetOverridesResult(HashMap<String, List<? extends Asset>> overrides) {
		this.overrides = overrides;
	}

	/**
	 * Only a null map counts as having no overrides. An empty map still returns true.
	 */
	public boolean hasOverrides() {
		return overrides != null;
	}

	public HashMap<String, List<? extends Asset>> getOverrides() {
		return overrides;
	}

}
