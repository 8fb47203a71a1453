/*
 * Mutable holder for a theme's name and version strings.
 */
package app.skin;

public final class ThemeInfo {
	public String themeName;
	public String themeVersion;
	
	public void setThemeName(String name) {
		themeName = name;
	}
	public String getThemeName() {
		return themeName;
	}
	public String getThemeVersion() {
		return themeVersion;
	}	
	public void setThemeVersion(String version) {
		themeVersion = version;
	}
	
}
