package com.prisavo.player;

/**
 * A player activity found by PlayerFinderUtils; two are equal when they name the same package
 * and activity, whatever their labels.
 */
public class PlayerInfo {
	private final String name;
	private final String packageName;
	private final String className;

	public PlayerInfo(String label, String packageName, String activityName) {
		this.name = label;
		this.packageName = packageName;
		this.className = activityName;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlayerInfo)) {
			return false;
		}
		PlayerInfo p = (PlayerInfo) o;
		return String.valueOf(packageName).equals(String.valueOf(p.packageName))
				&& String.valueOf(className).equals(String.valueOf(p.className));
	}

	@Override
	public int hashCode() {
		return String.valueOf(packageName).hashCode() * 31 + String.valueOf(className).hashCode();
	}
}
