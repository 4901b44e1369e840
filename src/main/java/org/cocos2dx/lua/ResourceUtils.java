/*
 * Resolves resource names to ids at runtime through Resources.getIdentifier, using the app's own
 * package for everything except attributes; an unknown name gives 0.
 */
package org.cocos2dx.lua;

import android.content.Context;

// 按名字查找资源
public class ResourceUtils {

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	// 系统属性，如 progressBarStyleHorizontal
	public static int getAttrId(Context context, String name) {
		return context.getResources().getIdentifier(name, "attr", "android");
	}

	// 返回颜色值：调用方直接交给 setTextColor
	public static int getColorId(Context context, String name) {
		// If the name is unknown, the id is 0, and getColor then throws
		// Resources.NotFoundException instead of returning a color.
		return context.getResources().getColor(
				context.getResources().getIdentifier(name, "color", context.getPackageName()));
	}
}
