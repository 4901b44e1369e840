// Stand-in for the cocos2d-x engine's Java-to-Lua bridge, which is not part of this project:
// it logs the Lua function's name and the value instead of calling into the Lua scripts.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		// Only logs the call and returns 0, unlike the engine, which natively calls the Lua
		// global.
		Log.d("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
		return 0;
	}
}
