/*
 * A value holder for one listed app, with no setters. Its name, description and category text have
 * already been chosen for the device language by the loader, and it also stores the app's package
 * name.
 */
package com.milarel.myapps;

public class AppDescriptor {

	private String name;
	private String description;
	private String category;
	private String packageName;

	public AppDescriptor(String name, String description, String category,
			String packageName) {
		super();
		this.name = name;
		this.description = description;
		this.category = category;
		this.packageName = packageName;
	}

	public String getCategory() {
		return category;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
