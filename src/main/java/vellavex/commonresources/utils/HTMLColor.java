package vellavex.commonresources.utils;

/**
 * The colour names of HTML 4 with their RGB values.
 */
public enum HTMLColor {
	BLACK(0x000000), SILVER(0xC0C0C0), GRAY(0x808080), WHITE(0xFFFFFF), MAROON(0x800000), RED(0xFF0000), PURPLE(0x800080), FUCHSIA(0xFF00FF),
	GREEN(0x008000), LIME(0x00FF00), OLIVE(0x808000), YELLOW(0xFFFF00), NAVY(0x000080), BLUE(0x0000FF), TEAL(0x008080), AQUA(0x00FFFF);

	private final int rgb;

	HTMLColor(int rgb) {
		this.rgb = rgb;
	}

	public int getRgb() {
		return rgb;
	}

	/**
	 * The colour of a name in any case, or null for an unknown name.
	 */
	public static HTMLColor getByName(String name) {
		for (HTMLColor color : values()) {
			if (color.name().equalsIgnoreCase(name)) {
				return color;
			}
		}
		return null;
	}
}
